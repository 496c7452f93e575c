/*
 * Draws a digital clock from per-character bitmaps, or a countdown when a countdown element set an
 * expire time. The XML elements set the 12- or 24-hour style, map characters and am/pm to bitmap
 * paths, and set a zone offset that shifts the displayed time. Each draw takes the countdown path
 * when expire is set. Otherwise updateTime formats the shifted current time into six characters,
 * and each digit component draws the bitmap for its own character. Once the expire time has
 * passed, only the expireimg component is drawn.
 */
package com.belranex.lwp;

import android.graphics.Canvas;
import android.text.format.DateFormat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Provides a digital clock, or a countdown clock when an expire time {yyyyMMddHHmmss} is set.
 * Components: day10,day1,hour10,hour1,minute10,minute1,second10,second1,ampm(am/pm)
 *
 */
public class SLDClock extends Screenlet {
	/**
	 * Component IDs, in the same order as the names in cname.
	 */
	public static final int CID_DIAL = 0;
	public static final int CID_HOUR10 = 1;
	public static final int CID_HOUR1 = 2;
	public static final int CID_S1 = 3;
	public static final int CID_MINUTE10 = 4;
	public static final int CID_MINUTE1 = 5;
	public static final int CID_S2 = 6;
	public static final int CID_SECOND10 = 7;
	public static final int CID_SECOND1 = 8;
	public static final int CID_AMPM = 9;
	public static final int CID_COVER = 10;
	public static final int CID_DAY10 = 11;
	public static final int CID_DAY1 = 12;
	public static final int CID_EXPIREIMG = 13;
	private String[] cname = {"dial","hour10","hour1","s1","minute10","minute1","s2","second10","second1","ampm","cover","day10","day1","expireimg"};

	/**
	 * Written by updateTime at the start of each clock draw, then read by the digit cases.
	 */
	private boolean isAM;
	private int  ihour;
	private int  iminute;
	private int  isecond;
	private String day1;
	private String day10;
	private String hour1;
	private String hour10;
	private String minute1;
	private String minute10;
	private String second1;
	private String second10;

	/**
	 * Stays empty unless a style element sets it; initDone then picks one from the device's
	 * 24-hour setting.
	 */
	private String style = "";
	/**
	 * Maps a character key to a bitmap path; drawDigit looks up "0" to "9" and drawAMPM looks up
	 * "am" or "pm".
	 */
	private Hashtable<String,String> bmps = new Hashtable<String,String>();

	/**
	 * Offsets are whole minutes; the device's includes daylight saving, as its local time does.
	 */
	private int gmt;
	/**
	 * sysgmt is the device offset when the clock was built, and diffgmt is the number of minutes
	 * added to local time.
	 */
	private int sysgmt;
	private int diffgmt;
    
    private Calendar expire = null; // if expire time is set, it's count down
	
	
	public SLDClock(String type) {
		super(type);

    	// Milliseconds to minutes: an offset of 3600000 gives 60.
    	sysgmt = gmt = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;
    	diffgmt = 0;
	}

	public boolean initComponent(String key, XmlPullParser parser) {
		try {
			if ("style".equalsIgnoreCase(key)) {
				style = parser.getAttributeValue(null,"value");
				// Any value other than "24", including a missing one, selects 12-hour mode.
				if ("24".equals(style)) {
					style = "HHmmss"; //24 hr mode
				} else {
					style = "hhmmss"; //12 hr mode
				}
				return true;
			} else if ("bitmap".equalsIgnoreCase(key)) {
				String ckey = parser.getAttributeValue(null,"key");
				String cpath = parser.getAttributeValue(null,"bmp");
				bmps.put(ckey,cpath);
				return true;
			} else if ("gmt".equalsIgnoreCase(key)) {
				gmt = (Integer.parseInt(parser.getAttributeValue(null,"value")));
				// Each branch equals gmt - sysgmt: gmt 540 with sysgmt 60 gives 480, and gmt 0
				// with sysgmt 60 gives -60.
				if (gmt>sysgmt) {
					diffgmt = gmt-sysgmt;
				} else if (sysgmt>gmt) {
					diffgmt = (sysgmt-gmt)*-1;
				} else {
					diffgmt = 0;
				}
				return true;
			} else if ("countdown".equalsIgnoreCase(key)) {
				String expirestr = parser.getAttributeValue(null,"expire");
		        expire = Calendar.getInstance();
		        // Reads yyyyMMddHHmmss in the local zone, subtracting one from the month because
		        // Calendar months start at zero. A string shorter than 14 characters throws, and
		        // the catch below logs it.
		        expire.set(Calendar.YEAR,Integer.parseInt(expirestr.substring(0,4)));
		        expire.set(Calendar.MONTH,Integer.parseInt(expirestr.substring(4,6))-1);
		        expire.set(Calendar.DAY_OF_MONTH,Integer.parseInt(expirestr.substring(6,8)));
		        expire.set(Calendar.HOUR_OF_DAY,Integer.parseInt(expirestr.substring(8,10)));
		        expire.set(Calendar.MINUTE,Integer.parseInt(expirestr.substring(10,12)));
		        expire.set(Calendar.SECOND,Integer.parseInt(expirestr.substring(12,14)));
				
				return true;
			} else {
        		int cid = OSLWUtil.findMatchItem(key,cname);
        		if (cid>=0) {
        			ScreenletComponent sc = new ScreenletComponent(this,cid,parser);
        			addComponent(sc);
        			return true;
        		}
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW,"SLDClock.initComponent() <" + key + "> exception: " + e.toString());
		}
		return false;
	}
	
	public void initDone() {
		// The device setting applies only when no style element was given.
		if ("".equals(style)) {
			style = (DateFormat.is24HourFormat(
					engine.getContext())) ? "HHmmss" : "hhmmss";
		}
	}

	public void draw(Canvas canvas,boolean noclip) {
        if (status) {
        	if (expire != null) {
        		drawCountDown(canvas,noclip);
        	} else {
        		drawDigitalClock(canvas,noclip);
        	}
        }
    }


	private void drawCountDown(Canvas canvas,boolean noclip) {
        Calendar current = Calendar.getInstance();
		int          size = getComponentSize();
		
		if (current.before(expire)) {
	        //make countdown clock
	        long curms  = current.getTimeInMillis();
	        // Whole units come from the full difference, then the remainders: 90061000 ms gives 1
	        // day, 25 % 24 = 1 hour, 1501 % 60 = 1 minute and 90061 % 60 = 1 second.
	        long expms  = expire.getTimeInMillis();
	        long diff   = expms - curms;
	        long dsec   = diff/1000;
	        long dmin   = diff/60000;
	        long dhour  = diff/3600000;
	        long dday   = diff/86400000;
	        
	        dsec  = dsec%60;
	        dmin  = dmin%60;
	        dhour = dhour%24;
	        
	        // Capped so the day fits the two day digits.
	        if (dday > 99) dday = 99; 
	        
	        String ssec  = String.valueOf(dsec);
	        // Zero padding guarantees two characters for the substring(0,1) and substring(1,2)
	        // calls below.
	        if (ssec.length()<2)  ssec  = "0" + ssec;
	        String smin  = String.valueOf(dmin);
	        if (smin.length()<2)  smin  = "0" + smin;
	        String shour = String.valueOf(dhour);
	        if (shour.length()<2) shour = "0" + shour;
	        String sday  = String.valueOf(dday);
	        if (sday.length()<2)  sday  = "0" + sday;

	        for (int z = 0;z<size;z++) {
				ScreenletComponent c = getComponentIdx(z);
				switch (c.getComponentID()) {
					case CID_DIAL:
					case CID_COVER:
						drawComponent(c,canvas,noclip);
						break;
					case CID_HOUR10:
						// The whole value goes along with the character so drawDigit can decide
						// whether to hide a zero.
						drawDigit(c,canvas,shour.substring(0,1),(int)dhour,10,noclip);
						break;
					case CID_HOUR1:
						drawDigit(c,canvas,shour.substring(1,2),(int)dhour,1,noclip);
						break;
					case CID_MINUTE10:
						drawDigit(c,canvas,smin.substring(0,1),(int)dmin,10,noclip);
						break;
					case CID_MINUTE1:
						drawDigit(c,canvas,smin.substring(1,2),(int)dmin,1,noclip);
						break;
					case CID_SECOND10:
						drawDigit(c,canvas,ssec.substring(0,1),(int)dsec,10,noclip);
						break;
					case CID_SECOND1:
						drawDigit(c,canvas,ssec.substring(1,2),(int)dsec,1,noclip);
						break;
					case CID_DAY10:
						drawDigit(c,canvas,sday.substring(0,1),(int)dday,10,noclip);
						break;
					case CID_DAY1:
						drawDigit(c,canvas,sday.substring(1,2),(int)dday,1,noclip);
						break;
				}
	        }
		} else {
			// After expiry the dial and cover are skipped as well; only expireimg is drawn.
			for (int z = 0;z<size;z++) {
				ScreenletComponent c = getComponentIdx(z);
				switch (c.getComponentID()) {
					case CID_EXPIREIMG:
						drawComponent(c,canvas,noclip);
						break;
				}
            }
		}
	}


	private void drawDigitalClock(Canvas canvas,boolean noclip) {
		int          size = getComponentSize();
		// Must run before the loop, which reads the fields it sets.
		this.updateTime();
		
		for (int z = 0;z<size;z++) {
			ScreenletComponent c = getComponentIdx(z);
			switch (c.getComponentID()) {
				case CID_DIAL:
				case CID_COVER:
					this.drawComponent(c,canvas,noclip);
					break;
				case CID_HOUR10:
					drawDigit(c,canvas,hour10,ihour,10,noclip);
					break;
				case CID_HOUR1:
					drawDigit(c,canvas,hour1,ihour,1,noclip);
					break;
				case CID_MINUTE10:
					drawDigit(c,canvas,minute10,iminute,10,noclip);
					break;
				case CID_MINUTE1:
					drawDigit(c,canvas,minute1,iminute,1,noclip);
					break;
				case CID_SECOND10:
					drawDigit(c,canvas,second10,isecond,10,noclip);
					break;
				case CID_SECOND1:
					drawDigit(c,canvas,second1,isecond,1,noclip);
					break;
				case CID_S1:
				case CID_S2:
					// The separators show on even seconds only, so they blink once per second.
					if (Integer.parseInt(second1)%2==0) {
						drawComponent(c,canvas,noclip);
					} 
					break;
				case CID_AMPM:
					drawAMPM(c,canvas,noclip);
					break;
			}
		}
	}
	
	private void drawDigit(ScreenletComponent c,Canvas canvas,String digit,int v,int unit,boolean noclip) {
		// A "0" is hidden unless showzero is "1" or the value exceeds the unit. Hour 05 hides its
		// tens "0" (5 > 10 fails), hour 10 shows its ones "0" (10 > 1), and minute 00 hides its
		// ones "0".
		if (!"0".equalsIgnoreCase(digit) || "1".equalsIgnoreCase(c.getValue("showzero")) || v>unit) {
			c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(digit)));
			drawComponent(c,canvas,noclip);
		}
	}
	
	private void drawAMPM(ScreenletComponent c,Canvas canvas,boolean noclip) {
		// isAM comes from the shifted calendar in updateTime.
		c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get((isAM) ? "am" : "pm")));
		drawComponent(c,canvas,noclip);
	}
	
	private void updateTime() {
		// Locale.US keeps the output to ASCII digits, which parseInt and the bitmap keys rely on.
		SimpleDateFormat sdfc = new SimpleDateFormat(style,Locale.US);
		Calendar c = Calendar.getInstance();
		// The shift also applies to isAM below, since both read the same calendar.
		if (diffgmt != 0) {
    		c.add(Calendar.MINUTE,diffgmt);
    	}
		// 08:30:15 gives "083015". The hhmmss style gives hours 01 to 12, HHmmss gives 00 to 23.
		String t = sdfc.format(c.getTime());
		hour10 = t.substring(0,1);
		hour1 = t.substring(1,2);
		minute10 = t.substring(2,3);
		minute1 = t.substring(3,4);
		second10 = t.substring(4,5);
		second1 = t.substring(5,6);
		ihour = Integer.parseInt(t.substring(0,2));
		iminute = Integer.parseInt(t.substring(2,4));
		isecond = Integer.parseInt(t.substring(4,6));
		isAM = (c.get(Calendar.AM_PM)==Calendar.AM);
	}
}
