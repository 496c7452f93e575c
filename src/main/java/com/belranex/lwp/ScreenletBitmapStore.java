/*
 * Caches the decoded images of one package folder by file name. getBitmap decodes a file on its
 * first request and returns the same drawable object to every later caller of that name.
 * loadAllBitmaps fills the cache ahead with every gif, png and jpg file, matched without regard to
 * case. addExternalBitmap adds drawables made elsewhere under any key. close recycles every cached
 * bitmap and empties the map.
 */
package com.belranex.lwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The images of an unpacked package, by file name, each decoded on first use.
 */
public class ScreenletBitmapStore {
	private Context context;
	private String folder;
	private Hashtable<String, BitmapDrawable> bmps = new Hashtable<String, BitmapDrawable>();

	public ScreenletBitmapStore(Context context, String folder) {
		this.context = context;
		this.folder = folder;
	}

	/**
	 * Null when the name is null or the file does not decode.
	 */
	public Drawable getBitmap(String file) {
		if (file == null)
			return null;
		BitmapDrawable d = bmps.get(file);
		if (d == null) {
			// A failed decode is not cached, so the same name is decoded again on each later call.
			Bitmap b = BitmapFactory.decodeFile(folder + "/" + file);
			if (b == null)
				return null;
			d = new BitmapDrawable(context.getResources(), b);
			bmps.put(file, d);
		}
		return d;
	}

	public void loadAllBitmaps() {
		File[] files = new File(folder).listFiles();
		// listFiles gives null for a missing or unreadable folder, and the null check then skips
		// the loop.
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName().toLowerCase();
			if (name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".jpg")) {
				getBitmap(files[i].getName());
			}
		}
	}

	public void addExternalBitmap(String key, BitmapDrawable d) {
		bmps.put(key, d);
	}

	public int size() {
		return bmps.size();
	}

	public void close() {
		for (Enumeration<BitmapDrawable> e = bmps.elements(); e.hasMoreElements();) {
			e.nextElement().getBitmap().recycle();
		}
		bmps.clear();
	}
}
