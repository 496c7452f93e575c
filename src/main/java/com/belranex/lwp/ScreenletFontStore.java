package com.belranex.lwp;

import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * The fonts of an unpacked package, by file name, each loaded on first use.
 */
public class ScreenletFontStore {
	private String folder;
	private Hashtable<String, Typeface> fonts = new Hashtable<String, Typeface>();

	public ScreenletFontStore(String folder) {
		this.folder = folder;
	}

	/**
	 * Null when the name is null or the file is no font.
	 */
	public Typeface getFont(String file) {
		if (file == null)
			return null;
		Typeface t = fonts.get(file);
		if (t == null) {
			try {
				// createFromFile throws on a missing or unreadable file. That failure is not
				// stored, so the load is tried again.
				t = Typeface.createFromFile(folder + "/" + file);
			} catch (Exception e) {
				return null;
			}
			fonts.put(file, t);
		}
		return t;
	}

	public int size() {
		return fonts.size();
	}
}
