/*
 * Animates the wallpaper by cycling through "frame" components, each with its own delay in
 * milliseconds. initComponent numbers the frames that have a bitmap consecutively and picks a
 * random starting frame. stepAnimation advances currentframe once the delay has elapsed, and draw
 * paints the current frame.
 */
package com.belranex.lwp;

import android.graphics.Canvas;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class SLWallpaper extends Screenlet {
	private int totalframe = 0;
	private int currentframe = 0;
	private long lastupdatetime = 0;

	public SLWallpaper(String slName) {
		super(slName);
	}
	
	@Override
	public boolean initComponent(String btag, XmlPullParser xp) {
		try {
			if ("frame".equalsIgnoreCase(btag)) {
				// The id is the running count, so only frames that have a bitmap take ids 0 to
				// n-1.
				ScreenletComponent c = new ScreenletComponent(this, totalframe, xp);
				String delay = xp.getAttributeValue(null, "delay");
				// With no delay, the frame changes on the first step more than 0 ms after the last
				// change.
				if (delay == null) delay = "0";
				c.setValue("delay", delay);
				if (c.getBitmap() != null) {
					addComponent(c);
					totalframe++;
				}			

				// Re-chosen after every frame tag, so the value from the last one stands.
				currentframe = OSLWUtil.getRandom(totalframe);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(OSLWEngine.OSLW, "SLWallpaper.initComponent<"+btag+"> exception: "+e.toString());
		}

		return false;
	}

	@Override
	public void stepAnimation() {
		super.stepAnimation();

		if (status == false) return;
		
		ScreenletComponent c = getComponent(currentframe);
		// A missing component is skipped: the index advances and wraps to 0.
		if (c == null) {
			currentframe++;
			if (currentframe >= totalframe) currentframe = 0;
			return;
		}
		
		String delay = c.getValue("delay");
		// The first call only records the time, so the timing starts there.
		if (lastupdatetime == 0) {
			lastupdatetime = System.currentTimeMillis();
		} else {
			// With delay "100", the frame advances on the first step more than 100 ms after the
			// last change.
			if ((System.currentTimeMillis() - lastupdatetime) > Integer.parseInt(delay)) {
				currentframe++;
				if (currentframe >= totalframe) currentframe = 0;
				lastupdatetime = System.currentTimeMillis();
			}				
		}
	}
	
	@Override
	public void draw(Canvas canvas, boolean noCheck) {
		if (status == false) return;

		ScreenletComponent c = getComponent(currentframe);
		if (c != null) {
			drawComponent(c, canvas, noCheck);
		}
	}
}
