/*
 * Shows the battery level as a dial, three digit images, optional level images and a cover. Bitmap
 * tags map digit text to bitmap names, named tags add fixed parts, and each levelimage tag adds a
 * component with its own min..max range. initDone registers for battery broadcasts, which update
 * the level and the digit strings. draw walks the components in declaration order, and close
 * unregisters the receiver.
 */
package com.belranex.lwp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.util.Log;

import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

public class SLBatteryLevel extends Screenlet {
	public static final int CID_DIAL = 0;
	public static final int CID_LEVELTEXT100 = 1;
	public static final int CID_LEVELTEXT10 = 2;
	public static final int CID_LEVELTEXT1 = 3;
	public static final int CID_LEVELTEXTPERCENT = 4;
	public static final int CID_COVER = 5;

	/**
	 * A name's index in this array is the component id used for it, matching the CID constants.
	 */
	private String[] cname = { "dial", "leveltext100", "leveltext10",
			"leveltext1", "leveltextpercent", "cover" };

	/**
	 * Counts levelimage tags; their component ids run from cname.length (6) up to 6 + totallevel -
	 * 1.
	 */
	private int totallevel = 0;
	private int animateIdx = 0;
	private long animateTime = 0;

	private BroadcastReceiver batteryBR;

	private String leveltext1 = "0";
	private String leveltext10 = "0";
	private String leveltext100 = "0";
	private int b_rawlevel;
	private int b_scale;
	private int b_status;
	private int b_health;

	private int b_level;

	/**
	 * Maps one digit as text, such as "5", to the bitmap name drawn for that digit.
	 */
	private Hashtable<String, String> bmps = new Hashtable<String, String>();

	public SLBatteryLevel(String sid) {
		super(sid);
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
			/*
			 * <levelimage min="0" max="20" bmp="res_id" x="0" y="0" />
			 */
			if ("levelimage".equalsIgnoreCase(name)) {
				// For example, the third levelimage gets id 6 + 2 = 8.
				addComponent(new ScreenletComponent(this, cname.length
						+ totallevel, xpp));
				totallevel++;
				return true;
			}
		} catch (Exception e) {
			Log.e(OSLWEngine.OSLW, "SLBatteryLevel.initComponent <" + name
					+ "> exception:" + e.toString());
		}
		return false;
	}

	@Override
	public void initDone() {
		monitorBatteryState();
	}

	@Override
	public void draw(Canvas canvas, boolean limitMode) {
		if (status == false)
			return;

		int size = getComponentSize();
		for (int i = 0; i < size; i++) {
			ScreenletComponent c = getComponentIdx(i);
			switch (c.getComponentID()) {
			case CID_DIAL:
			case CID_LEVELTEXTPERCENT:
			case CID_COVER:
				drawComponent(c, canvas, limitMode);
				break;
			case CID_LEVELTEXT100:
				drawBatteryLevelDigit(c, canvas, leveltext100, 100, limitMode);
				break;
			case CID_LEVELTEXT10:
				drawBatteryLevelDigit(c, canvas, leveltext10, 10, limitMode);
				break;
			case CID_LEVELTEXT1:
				drawBatteryLevelDigit(c, canvas, leveltext1, 1, limitMode);
				break;
			default:
				drawBatteryLevelImage(c.getComponentID(), c, canvas, limitMode);
				break;
			}
		}
	}

	private void drawBatteryLevelDigit(ScreenletComponent c, Canvas canvas,
			String t, int u, boolean limitMode) {
		// A zero digit is hidden unless showzero="1" or the level exceeds the digit's place value.
		// At level 45 the hundreds "0" is hidden because 45 <= 100. At level 100 the tens "0" is
		// drawn because 100 > 10.
		if ("0".equalsIgnoreCase(t)) {
			if (!"1".equalsIgnoreCase(c.getValue("showzero"))) {
				if (b_level <= u)
					return;
			}
		}
		c.setBitmap(engine.getBitmapStore().getBitmap(bmps.get(t)));
		drawComponent(c, canvas, limitMode);
	}

	private void drawBatteryLevelImage(int i, ScreenletComponent c,
			Canvas canvas, boolean limitMode) {
		// While charging, the level images take turns every 500 ms whatever the level; the index
		// only moves when draw is called.
		if (b_status == BatteryManager.BATTERY_STATUS_CHARGING) {
			if (System.currentTimeMillis() - animateTime > 500) {
				animateIdx++;
				if (animateIdx >= totallevel)
					animateIdx = 0;
				animateTime = System.currentTimeMillis();
			}
			if (i == cname.length + animateIdx) {
				drawComponent(c, canvas, limitMode);
			}
		} else if (i >= cname.length && i < cname.length + totallevel) {
			int min, max;
			min = Integer.parseInt(c.getValue("min"));
			max = Integer.parseInt(c.getValue("max"));
			if (min <= b_level && b_level <= max) {
				drawComponent(c, canvas, limitMode);
			}
		}
	}

	private void monitorBatteryState() {
		batteryBR = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String s;
				b_rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				b_scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				b_status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				b_health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
				// If the extras are missing or the scale is 0, the level stays -1 and the digit
				// strings keep their previous values.
				b_level = -1;
				if (b_rawlevel >= 0 && b_scale > 0) {
					// The level is a percentage: raw 3 on scale 5 gives 60, which is padded to
					// "060" and split into "0", "6", "0".
					b_level = (b_rawlevel * 100) / b_scale;

					s = String.valueOf(b_level);
					while (s.length() < 3) {
						s = "0" + s;
					}
					leveltext100 = s.substring(0, 1);
					leveltext10 = s.substring(1, 2);
					leveltext1 = s.substring(2, 3);
				}
			}
		};
		IntentFilter batteryIF = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state as
		// soon as it is registered.
		engine.getContext().registerReceiver(batteryBR, batteryIF);
	}

	@Override
	public void close() {
		super.close();
		if (batteryBR != null) {
			try {
				// Exceptions are ignored, for example when the receiver is no longer registered.
				engine.getContext().unregisterReceiver(batteryBR);
			} catch (Exception e) {
			}
		}
	}
}
