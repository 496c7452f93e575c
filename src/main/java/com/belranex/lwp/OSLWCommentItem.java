package com.belranex.lwp;

/**
 * One user comment of a wallpaper, as the comment list of the store returns it.
 */
public class OSLWCommentItem {
	private String username;
	private String comment;
	private int rate;
	private String ratetime;

	public OSLWCommentItem(String username, String comment, int rate, String ratetime) {
		this.username = username;
		this.comment = comment;
		this.rate = rate;
		this.ratetime = ratetime;
	}

	public String getUsername() {
		return username;
	}

	public String getComment() {
		return comment;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * Returns the ratetime string given to the constructor, unparsed, under the name the comment
	 * list uses.
	 */
	public String getDate() {
		return ratetime;
	}
}
