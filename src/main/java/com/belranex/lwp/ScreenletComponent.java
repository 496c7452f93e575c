package com.belranex.lwp;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * One drawable part of a screenlet, placed by bounds relative to the screenlet's top-left.
 */
public class ScreenletComponent {
	private int cid;
	private Drawable bmp;
	private Rect bounds;
	private Hashtable<String, String> values = new Hashtable<String, String>();

	/**
	 * Keeps every attribute of the element; bmp names a file of the package, and a missing or
	 * zero w or h takes the bitmap's own size.
	 */
	public ScreenletComponent(Screenlet s, int componentId, XmlPullParser xpp) {
		cid = componentId;
		for (int i = 0; i < xpp.getAttributeCount(); i++) {
			// Every attribute is kept under its name for getValue, including ones this class does
			// not read.
			values.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
		}
		// s.engine must already be set; Screenlet.init assigns it before calling initComponent.
		bmp = s.engine.getBitmapStore().getBitmap(values.get("bmp"));
		int x = getInt("x");
		int y = getInt("y");
		int w = getInt("w");
		int h = getInt("h");
		// With no bitmap and no size, the rect is empty.
		if (w <= 0 && bmp != null)
			w = bmp.getIntrinsicWidth();
		if (h <= 0 && bmp != null)
			h = bmp.getIntrinsicHeight();
		bounds = new Rect(x, y, x + w, y + h);
	}

	public ScreenletComponent(Screenlet s, int componentId, Drawable d, int x, int y, int w, int h) {
		cid = componentId;
		bmp = d;
		bounds = new Rect(x, y, x + w, y + h);
	}

	private int getInt(String name) {
		String v = values.get(name);
		// A non-number throws out of the constructor; Screenlet.init catches it and clears status.
		return v == null ? 0 : Integer.parseInt(v);
	}

	public Drawable getBitmap() {
		return bmp;
	}

	public void setBitmap(Drawable d) {
		bmp = d;
	}

	/**
	 * The component's own rect, which the screenlet scales in place.
	 */
	public Rect getBounds() {
		// The live rect, not a copy. Screenlet.init and resize change it in place.
		return bounds;
	}

	public int getComponentID() {
		return cid;
	}

	public String getValue(String key) {
		return values.get(key);
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}
}
