package com.belranex.lwp;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.Vector;

/**
 * File paths of the device's gallery photos, read once, with a current index that wraps.
 */
public class ScreenletPhotoStore {
	private Vector<String> photos = new Vector<String>();
	/**
	 * -1 so the first getNextPhoto returns index 0.
	 */
	private int index = -1;

	/**
	 * A gallery that can't be read, e.g. without permission, gives no photos.
	 */
	public ScreenletPhotoStore(Context context) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			// A null cursor also ends in the catch, leaving the list empty.
			while (c.moveToNext()) {
				photos.add(c.getString(0));
			}
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
	}

	public int getTotal() {
		return photos.size();
	}

	/**
	 * Moves to the next photo, after the last back to the first; null when there are none.
	 */
	public String getNextPhoto() {
		if (photos.size() == 0)
			return null;
		// Example: with 3 photos the index goes from 2 back to 0.
		index = (index + 1) % photos.size();
		return photos.get(index);
	}

	public int getCursorIndex() {
		return index;
	}

	public String getPhoto(int i) {
		return (i >= 0 && i < photos.size()) ? photos.get(i) : null;
	}

	public void close() {
		photos.clear();
		index = -1;
	}
}
