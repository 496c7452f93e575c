/*
 * Draws date parts as text rendered with a font rather than as bitmaps. String tags map the
 * lowercase English weekday and month abbreviations to display text. Each draw formats the current
 * date and, for each text component, renders its string into a new bitmap sized to the component's
 * bounds, using that component's color, font and size values. That bitmap becomes the component's
 * image before it is drawn.
 */
package com.belranex.lwp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class SLCalendarFont extends Screenlet {
	public static final int CID_DIAL = 0;
	public static final int CID_DAYOFWEEK = 1;
	public static final int CID_MONTH = 2;
	public static final int CID_DAYOFMONTH = 3;
	public static final int CID_YEAR = 4;
	public static final int CID_COVER = 5;

	private String[] cname = { "dial", "dayofweek", "month", "dayofmonth",
			"year", "cover" };

	/**
	 * Keys are abbreviations such as "mon" or "jan" from updateTime, and values are the text shown
	 * for them.
	 */
	private Hashtable<String, String> strvalue = new Hashtable<String, String>();

	private String dayofweek;
	private String month;
	private String year;
	private String dayofmonth;

	public SLCalendarFont(String sid) {
		super(sid);
	}

	@Override
	public boolean initComponent(String name, XmlPullParser xpp) {
		try {
			/*
			 * <string key="xx" value="xxx" />
			 */
			if ("string".equalsIgnoreCase(name)) {
				String key, val;
				key = xpp.getAttributeValue(null, "key");
				val = xpp.getAttributeValue(null, "value");
				strvalue.put(key, val);
				return true;
			}
			/*
			 * <XXXXX bmp="res_id" fixed="1|0" x="0" y="0" />
			 */
			int cid = OSLWUtil.findMatchItem(name, cname);
			if (cid >= 0) {
				addComponent(new ScreenletComponent(this, cid, xpp));
				return true;
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "SLCalendarFont.initComponent() <" + name
					+ "> exception: " + e.toString());
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, boolean limitMode) {
		if (status == false)
			return;
		int size = getComponentSize();

		updateTime();

		for (int i = 0; i < size; i++) {
			ScreenletComponent c = getComponentIdx(i);
			switch (c.getComponentID()) {
			case CID_DIAL:
			case CID_COVER:
				drawComponent(c, canvas, limitMode);
				break;
			case CID_DAYOFWEEK:
				drawCalendar(c, canvas, strvalue.get(dayofweek), limitMode);
				break;
			case CID_MONTH:
				drawCalendar(c, canvas, strvalue.get(month), limitMode);
				break;
			case CID_DAYOFMONTH:
				if (!"1".equals(c.getValue("showzero"))) {
					// The result is written back to the field, so it lasts until updateTime runs
					// at the next draw.
					dayofmonth = OSLWUtil.stripLeadZero(dayofmonth);
				}
				drawCalendar(c, canvas, dayofmonth, limitMode);
				break;
			case CID_YEAR:
				if (!"1".equals(c.getValue("showzero"))) {
					year = OSLWUtil.stripLeadZero(year);
				}
				drawCalendar(c, canvas, year, limitMode);
				break;
			}
		}
	}

	private void drawCalendar(ScreenletComponent c, Canvas canvas, String s,
			boolean limitMode) {
		Bitmap bmp;
		Canvas cbmp;
		Rect r;
		r = c.getBounds();

		// A new bitmap is made on every draw, exactly as large as the component's bounds, so text
		// past the bounds is cut off.
		bmp = Bitmap.createBitmap(r.right - r.left, // width
				r.bottom - r.top, // height
				Bitmap.Config.ARGB_8888);
		cbmp = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// The color is parsed as a decimal int, such as -16777216 for opaque black; a hex string
		// throws.
		paint.setColor(Integer.parseInt(c.getValue("color")));
		paint.setTypeface(engine.getFontStore().getFont(c.getValue("font")));
		paint.setTextSize(Float.parseFloat(c.getValue("size")));

		// The y argument is the text baseline, set one ascent down so the glyphs start at the
		// bitmap's top edge.
		cbmp.drawText(s, 0, -paint.ascent(), paint);

		c.setBitmap(new BitmapDrawable(engine.getContext().getResources(), bmp));
		drawComponent(c, canvas, limitMode);
	}

	private void updateTime() {
		// The US locale gives a fixed 12-character layout: a three-letter weekday, a three-letter
		// month, a two-digit day and a four-digit year, sliced at 0-3, 3-6, 6-8 and 8-12.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEMMMddyyyy", Locale.US);
		String t = sdf.format(new Date(System.currentTimeMillis()));
		dayofweek = t.substring(0, 3).toLowerCase();
		month = t.substring(3, 6).toLowerCase();
		year = t.substring(8, 12);
		dayofmonth = t.substring(6, 8);
	}
}
