/*
 * Draws today's date from bitmaps. Bitmap tags map keys, which are weekday or month abbreviations
 * or single digits, to bitmap names, and named tags add the dial, date parts and cover. Each draw
 * reads the current Calendar, splits the date into key strings, and gives each component the
 * bitmap for its key. Zero digits are hidden unless showzero is set or the whole value exceeds the
 * digit's place.
 */
package com.belranex.lwp;

import android.graphics.Canvas;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class SLCalendar extends Screenlet {
	public static final int CID_DIAL = 0;
	public static final int CID_DAYOFWEEK = 1;
	public static final int CID_MONTH = 2;
	public static final int CID_DAYOFMONTH10 = 3;
	public static final int CID_DAYOFMONTH1 = 4;
	public static final int CID_YEAR1000 = 5;
	public static final int CID_YEAR100 = 6;
	public static final int CID_YEAR10 = 7;
	public static final int CID_YEAR1 = 8;
	public static final int CID_COVER = 9;

	private String[] cname = { "dial", "dayofweek", "month", "dayofmonth10",
			"dayofmonth1", "year1000", "year100", "year10", "year1", "cover" };

	private Hashtable<String, String> bmps = new Hashtable<String, String>();

	/**
	 * Keys are Calendar's int constants as strings, and values are the lowercase English
	 * abbreviations used as keys in bmps. MONTH is zero-based, so January is "0".
	 */
	private Hashtable<String, String> hdayofweek = new Hashtable<String, String>();
	private Hashtable<String, String> hmonth = new Hashtable<String, String>();

	private String dayofweek;
	private String month;
	private int idayofmonth;
	private int iyear;
	private String dayofmonth10;
	private String dayofmonth1;
	private String year1000;
	private String year100;
	private String year10;
	private String year1;

	public SLCalendar(String sid) {
		super(sid);

		// - hash of string in filename
		hdayofweek.put(String.valueOf(Calendar.SUNDAY), "sun");
		hdayofweek.put(String.valueOf(Calendar.MONDAY), "mon");
		hdayofweek.put(String.valueOf(Calendar.TUESDAY), "tue");
		hdayofweek.put(String.valueOf(Calendar.WEDNESDAY), "wed");
		hdayofweek.put(String.valueOf(Calendar.THURSDAY), "thu");
		hdayofweek.put(String.valueOf(Calendar.FRIDAY), "fri");
		hdayofweek.put(String.valueOf(Calendar.SATURDAY), "sat");
		hmonth.put(String.valueOf(Calendar.JANUARY), "jan");
		hmonth.put(String.valueOf(Calendar.FEBRUARY), "feb");
		hmonth.put(String.valueOf(Calendar.MARCH), "mar");
		hmonth.put(String.valueOf(Calendar.APRIL), "apr");
		hmonth.put(String.valueOf(Calendar.MAY), "may");
		hmonth.put(String.valueOf(Calendar.JUNE), "jun");
		hmonth.put(String.valueOf(Calendar.JULY), "jul");
		hmonth.put(String.valueOf(Calendar.AUGUST), "aug");
		hmonth.put(String.valueOf(Calendar.SEPTEMBER), "sep");
		hmonth.put(String.valueOf(Calendar.OCTOBER), "oct");
		hmonth.put(String.valueOf(Calendar.NOVEMBER), "nov");
		hmonth.put(String.valueOf(Calendar.DECEMBER), "dec");
	}

	@Override
	public boolean initComponent(String name, XmlPullParser xpp) {
		try {
			/*
			 * <bitmap key="res_id" bmp="res_id" />
			 */
			if ("bitmap".equalsIgnoreCase(name)) {
				String key, bmp;
				key = xpp.getAttributeValue(null, "key");
				bmp = xpp.getAttributeValue(null, "bmp");
				bmps.put(key, bmp);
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
			Log.e(OSLWEngine.OSLW, "SLCalendar.initComponent() <" + name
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
				// A place value of 0 with v=1 keeps the zero test from ever hiding the weekday or
				// month.
				drawCalendar(c, canvas, dayofweek, 1, 0, limitMode);
				break;
			case CID_MONTH:
				drawCalendar(c, canvas, month, 1, 0, limitMode);
				break;
			case CID_DAYOFMONTH10:
				drawCalendar(c, canvas, dayofmonth10, idayofmonth, 10,
						limitMode);
				break;
			case CID_DAYOFMONTH1:
				drawCalendar(c, canvas, dayofmonth1, idayofmonth, 1, limitMode);
				break;
			case CID_YEAR1000:
				drawCalendar(c, canvas, year1000, iyear, 1000, limitMode);
				break;
			case CID_YEAR100:
				drawCalendar(c, canvas, year100, iyear, 100, limitMode);
				break;
			case CID_YEAR10:
				drawCalendar(c, canvas, year10, iyear, 10, limitMode);
				break;
			case CID_YEAR1:
				drawCalendar(c, canvas, year1, iyear, 1, limitMode);
				break;
			}
		}
	}

	private void drawCalendar(ScreenletComponent c, Canvas canvas, String t,
			int v, int u, boolean limitMode) {
		if ("0".equalsIgnoreCase(t)) {
			// Day 5 hides its tens "0" because 5 > 10 is false; day 10 shows its ones "0" because
			// 10 > 1; year 2005 shows its tens "0" because 2005 > 10.
			if ("1".equalsIgnoreCase(c.getValue("showzero")) || v > u) {
				c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(t)));
				drawComponent(c, canvas, limitMode);
			}
		} else {
			c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(t)));
			drawComponent(c, canvas, limitMode);
		}
	}

	private void updateTime() {
		Calendar c = Calendar.getInstance();
		dayofweek = hdayofweek.get(String.valueOf(c.get(Calendar.DAY_OF_WEEK)));
		month = hmonth.get(String.valueOf(c.get(Calendar.MONTH)));
		idayofmonth = c.get(Calendar.DAY_OF_MONTH);
		iyear = c.get(Calendar.YEAR);
		// Splits the day into two digits: 27 gives "2" and "7", and 7 gives "0" and "7".
		if (idayofmonth < 10) {
			dayofmonth10 = "0";
			dayofmonth1 = String.valueOf(idayofmonth);
		} else {
			dayofmonth10 = String.valueOf(idayofmonth / 10);
			dayofmonth1 = String.valueOf(idayofmonth % 10);
		}
		// A four-digit year is expected, so 2031 gives "2", "0", "3", "1"; a shorter year makes
		// substring throw.
		String s = String.valueOf(iyear);
		year1000 = s.substring(0, 1);
		year100 = s.substring(1, 2);
		year10 = s.substring(2, 3);
		year1 = s.substring(3, 4);
	}

}
