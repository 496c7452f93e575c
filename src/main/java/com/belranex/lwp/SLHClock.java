/*
 * Draws a single hour component whose bitmap is chosen by the current hour, between a dial and a
 * cover. Bitmap elements map hour strings to paths, and a gmt element shifts the time by a whole
 * number of minutes. Each draw recomputes the hour before drawing the components in order.
 */
package com.belranex.lwp;

import android.graphics.Canvas;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Provides Hour Clock 
 *
 */
public class SLHClock extends Screenlet {
	public static final int CID_DIAL = 0;
	public static final int CID_HOUR = 1;
	public static final int CID_COVER = 2;
	private String[] cname = {"dial","hour","cover"};
	
	private int  ihour;

	/**
	 * Always 24-hour, so ihour ranges from 0 to 23.
	 */
	private String style = "HHmmss";
	/**
	 * Keys are hour numbers without leading zeros, such as "7" or "23".
	 */
	private Hashtable<String,String> bmps = new Hashtable<String,String>();

	private int gmt;
	private int sysgmt;
	private int diffgmt;
    
	public SLHClock(String type) {
		super(type);

		// Device offset in minutes, taken when the clock is built.
		sysgmt = gmt = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60;
		diffgmt = 0;
	}

	public boolean initComponent(String key, XmlPullParser parser) {
		try {
			if ("bitmap".equalsIgnoreCase(key)) {
				String ckey = parser.getAttributeValue(null,"key");
				String cpath = parser.getAttributeValue(null,"bmp");
				OSLWUtil.logd("set ["+ckey+"]="+cpath);
				bmps.put(ckey,cpath);
				return true;
			} else if ("gmt".equalsIgnoreCase(key)) {
				gmt = (Integer.parseInt(parser.getAttributeValue(null,"value")));
				// diffgmt equals gmt - sysgmt in every branch: gmt 0 with sysgmt 60 gives -60.
				if (gmt>sysgmt) {
					diffgmt = gmt-sysgmt;
				} else if (sysgmt>gmt) {
					diffgmt = (sysgmt-gmt)*-1;
				} else {
					diffgmt = 0;
				}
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
			Log.e(OSLWEngine.OSLW,"SLHClock.initComponent() <" + key + "> exception: " + e.toString());
		}
		return false;
	}
	
	public void draw(Canvas canvas,boolean noclip) {
        if (status) {
			int          size = getComponentSize();
			
			this.updateTime();
			
			for (int z = 0;z<size;z++) {
				ScreenletComponent c = getComponentIdx(z);
				switch (c.getComponentID()) {
					case CID_DIAL:
					case CID_COVER:
						this.drawComponent(c,canvas,noclip);
						break;
					case CID_HOUR:
						// String concatenation drops the leading zero, so 07 becomes the key "7".
						drawDigit(c,canvas,""+ihour,noclip);
						break;
				}
			}
        }
    }
	
	private void drawDigit(ScreenletComponent c,Canvas canvas,String digit,boolean noclip) {
		c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(digit)));
		drawComponent(c,canvas,noclip);
	}
	
	private void updateTime() {
		SimpleDateFormat sdfc = new SimpleDateFormat(style,Locale.US);
		Calendar c = Calendar.getInstance();
		if (diffgmt != 0) {
    		// Moves the clock from the device zone to the configured one.
    		c.add(Calendar.MINUTE,diffgmt);
    	}
		String t = sdfc.format(c.getTime());
		// Only the first two characters, the hour, are used.
		ihour = Integer.parseInt(t.substring(0,2));
	}
}
