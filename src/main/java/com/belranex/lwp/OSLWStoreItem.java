/*
 * Holds one store entry's details and preview. The two constructors differ in whether the preview
 * starts as a decoded bitmap or as a URL to fetch later. The public isfetchingbmp flag is read and
 * written by the adapter on both the UI thread and its loader thread.
 */
package com.belranex.lwp;

import android.content.Context;
import android.graphics.Bitmap;

public class OSLWStoreItem {
	/**
	 * Set while a preview request for this item sits in the loader's stack or is downloading. It
	 * keeps the item from being queued twice.
	 */
	public boolean isfetchingbmp = false;

	private String key;
	private String name;
	private String host;
	private String owner;
	private int ago;
	private int ratecount;
	private int rating;
	private int download;
	private Bitmap bmp;
	private String bmpurl;
	private boolean sound;
	private boolean touch;
	private boolean animate;

	/**
	 * Bitmap form, for previews already on disk; bmpurl stays null.
	 */
	public OSLWStoreItem(String key, String name, String host, String owner, int ago, int ratecount, int rating, int download, Bitmap bmp, boolean sound, boolean touch, boolean animate) {
		this.key = key;
		this.name = name;
		this.host = host;
		this.owner = owner;
		this.ago = ago;
		this.ratecount = ratecount;
		this.rating = rating;
		this.download = download;
		this.bmp = bmp;
		this.sound = sound;
		this.touch = touch;
		this.animate = animate;
	}

	/**
	 * URL form; bmp stays null until the loader calls setBmp.
	 */
	public OSLWStoreItem(String key, String name, String host, String owner, int ago, int ratecount, int rating, int download, String bmpurl, boolean sound,
			boolean touch, boolean animate) {
		this.key = key;
		this.name = name;
		this.host = host;
		this.owner = owner;
		this.ago = ago;
		this.ratecount = ratecount;
		this.rating = rating;
		this.download = download;
		this.bmpurl = bmpurl;
		this.sound = sound;
		this.touch = touch;
		this.animate = animate;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getHost() {
		return host;
	}

	public String getOwner() {
		return owner;
	}

	public int getAgo() {
		return ago;
	}

	public int getDownload() {
		return download;
	}

	public int getRateCount() {
		return ratecount;
	}

	public int getTotalRating() {
		return rating;
	}
	
	/**
	 * Gives the average: the total rating divided by the number of ratings, for example 18 over 4
	 * gives 4.5.
	 */
	public float getRating() {
		return (float)getTotalRating()/(float)getRateCount();
	}
	
	public boolean getSoundSupport() {
		return sound;
	}

	public boolean getTouchSupport() {
		return touch;
	}

	public boolean getAnimateSupport() {
		return animate;
	}

	public String getBmpURL() {
		return bmpurl;
	}
	
	public Bitmap getBmp(Context ctx) {
		return bmp;
	}

	public void setBmp(Bitmap bmp) {
		this.bmp = bmp;
	}
}
