/*
 * A screenlet that draws a dial, a pointer and a cover in the order they were added, turning only
 * the pointer by the heading from the orientation sensor. The pointer pivot comes from a center
 * element if one is given, otherwise from the middle of the dial's bounds, otherwise from the
 * middle of the screenlet. initDone then scales the pivot and registers the sensor listener.
 * mValues is the state shared between the sensor callback and draw. Visibility changes and close
 * stop the sensor updates.
 */
package com.belranex.lwp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import org.xmlpull.v1.XmlPullParser;

/**
 * The compass screenlet 
 *
 */
public class SLCompass extends Screenlet {
    /**
     * Null until initDone, so close and onVisibilityChange check it before use.
     */
    private SensorManager mSensorManager;
	/**
	 * Component IDs, in the same order as the names in cname.
	 */
	private static final int CID_DIAL = 0;
	private static final int CID_POINTER = 1;
	private static final int CID_COVER = 2;
	private String[] cname = {"dial","pointer","cover"};

	/**
	 * Holds one zero at the start, so a draw before the first sensor event leaves the pointer
	 * unrotated. The callback replaces the whole array, and draw reads only index 0, the heading
	 * in degrees.
	 */
	private float[] mValues = {0};
	private final SensorListener mListener = new SensorListener() {
    	public void onSensorChanged(int sensor, float[] values) {
    		mValues = values;
    	}
    	public void onAccuracyChanged(int sensor, int accuracy) {}
    };
    
    /**
     * Pointer pivot relative to the screenlet; -1 means not set yet.
     */
    private int     cx, cy;
    /**
     * Base values that resize scales from, so repeated resizes do not compound.
     */
    private int     oldcx, oldcy;
	
	public SLCompass(String name) {
		super(name);
        cy = -1;
        cx = -1;
	}

	public boolean initComponent(String key, XmlPullParser parser) {
        try {
            if ("center".equalsIgnoreCase(key)) {
                oldcx = cx = Integer.parseInt(parser.getAttributeValue(null,"x"));
                oldcy = cy = Integer.parseInt(parser.getAttributeValue(null,"y"));
                return true;
            } else {
        		int cid = OSLWUtil.findMatchItem(key,cname);
        		if (cid>=0) {
        			ScreenletComponent sc = new ScreenletComponent(this,cid,parser);
        			addComponent(sc);
        			//if no center point
        			if (cid == CID_DIAL && (cx < 0 || cy < 0)) {
        				// The dial's center is used only when no center is set yet; bounds left 10
        				// and right 110 give cx = 50 + 10 = 60.
        				Rect r = sc.getBounds();
        				oldcx = cx = (r.right-r.left)/2+r.left;
        				oldcy = cy = (r.bottom-r.top)/2+r.top;
        			}
        			return true;
        		}
            }
        } catch (Exception e) {}
		// A missing or non-numeric attribute throws; the empty catch lets it fall through to
		// false.
		return false;
	}

	public void initDone() {
        if (cx < 0 || cy < 0) {
			oldcx = cx = w/2;
			oldcy = cy = h/2;
        }
		// Scaling comes after the fallbacks so every source of the pivot is scaled; cx 60 at scale
		// 1.5 becomes 90.
		oldcx = cx = (int)(cx*OSLWEngine.OSLW_SCALE);
		oldcy = cy = (int)(cy*OSLWEngine.OSLW_SCALE);
		mSensorManager = (SensorManager)engine.getContext().getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(mListener,
				SensorManager.SENSOR_ORIENTATION,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public boolean resize(float ratio) {
		if (super.resize(ratio)) {
			// With oldcx 90 and ratio 0.5, cx becomes 45; the pivot stays unchanged when the base
			// resize refuses.
			cx = (int)(oldcx*ratio);
			cy = (int)(oldcy*ratio);
			return true;
		} else {
			return false;
		}
	}

	public void draw(Canvas canvas,boolean noCheck) {
        if (status) {
			int size = getComponentSize();
			for (int z = 0;z<size;z++) {
				ScreenletComponent c = getComponentIdx(z);
				switch (c.getComponentID()) {
					case CID_DIAL:
					case CID_COVER:
						drawComponent(c,canvas,noCheck);
						break;
					case CID_POINTER:
						this.drawPointer(c,canvas,noCheck);
						break;
				}	
	        }
        }
    }

	private void drawPointer(ScreenletComponent c,Canvas canvas,boolean noclip) {
		// save and restore keep the rotation from reaching later components.
		canvas.save();
		if (isPined()) {
			// Rotating by the negative heading turns the pointer back as the device turns. A
			// pinned screenlet pivots around its pin point, otherwise around its position plus the
			// engine offsets.
			canvas.rotate(-mValues[0],cx+pin.x,cy+pin.y);
		} else {
			canvas.rotate(-mValues[0],cx+x+OSLWEngine.OSLW_XOFFSET,cy+y+OSLWEngine.OSLW_YOFFSET);
		}
		drawComponent(c,canvas,noclip);
		canvas.restore();
	}

    public void close() {
    	if (mSensorManager != null) {
    		mSensorManager.unregisterListener(mListener);
    	}
    }

    public void onVisibilityChange(boolean visible) {
    	if (mSensorManager != null) {
    		// Sensor updates run only while visible.
    		if (visible) {
    			mSensorManager.registerListener(mListener,
    				SensorManager.SENSOR_ORIENTATION,
    				SensorManager.SENSOR_DELAY_GAME);
    		} else {
    			mSensorManager.unregisterListener(mListener);
    		}
    	}
    }
}
