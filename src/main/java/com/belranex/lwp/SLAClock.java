/*
 * Draws an analog clock screenlet whose hands rotate around a center point. Layout parsing passes
 * each element to initComponent, which records the center, an optional zone offset in minutes, and
 * the dial, hand and cover components. initDone then fixes and scales the center, and resize
 * rescales it. Each draw call reads the current time, then paints the components in the order they
 * were added, rotating only the hands.
 */
package com.belranex.lwp;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Calendar;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

public class SLAClock extends Screenlet
{
	/**
	 * A name's index in this array becomes the component ID, so the order must match the CID
	 * constants.
	 */
	private String[] cname = new String[] { "dial", "hhand", "mhand", "shand", "cover" };
	
	private final static int CID_DIAL = 0;
	private final static int CID_HHAND = 1;
	private final static int CID_MHAND = 2;
	private final static int CID_SHAND = 3;
	private final static int CID_COVER = 4;
	
	/**
	 * -1 means unset; the center then falls back to the dial bounds or the screenlet middle.
	 */
	private int cy = -1;
	private int cx = -1;
	private int oldcy;
	private int oldcx;
	private int hour;
	private int minute;
	private int second;
	private int gmt;	
	/**
	 * Device zone offset in minutes now, daylight saving included as in the local time; e.g.
	 * UTC+5:30 gives 330. gmt starts equal to it.
	 */
	private int sysgmt = gmt = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 60; // in minute
	private int diffgmt = 0;
	
	public SLAClock(String type)
	{
		super(type);
	}

	@Override
	public boolean initComponent(String name, XmlPullParser pp)
	{
		try
		{
			if ("center".equalsIgnoreCase(name))
			{
				// set origin
				cx = Integer.parseInt(pp.getAttributeValue(null, "x"));
				oldcx = cx;
				cy = Integer.parseInt(pp.getAttributeValue(null, "y"));
				oldcy = cy;
				
				return true;
			}
			else if ("gmt".equalsIgnoreCase(name))
			{
				// set gmt
				String val = pp.getAttributeValue(null, "value");
				gmt = Integer.parseInt(val);
				
				// Both branches amount to gmt - sysgmt; e.g. gmt 60 with sysgmt 330 gives -270,
				// which updateTime adds to local time.
				if (gmt > sysgmt) diffgmt = gmt - sysgmt;
				else if (sysgmt > gmt) diffgmt = (sysgmt - gmt) * (-1);
				else diffgmt = 0;
				
				return true;
			}
			else
			{
				int cid = OSLWUtil.findMatchItem(name, cname);
				if (cid >= 0)
				{
					ScreenletComponent comp = new ScreenletComponent(this, cid, pp);
					addComponent(comp);
					
					if (cid == CID_DIAL)
					{
						// set default origin from the dial bounds
						if (cx < 0 || cy < 0)
						{
							Rect b = comp.getBounds();
							// Midpoint of the dial bounds, e.g. left 10 and right 110 give 60.
							cx = (b.right - b.left) / 2 + b.left;
							cy = (b.bottom - b.top) / 2 + b.top;
							oldcx = cx;
							oldcy = cy;
						}
					}
					
					return true;
				}
			}
		}
		catch (Exception e)
		{

		}

		return false;
	}
	
	@Override
	public void initDone()
	{
		// set default origin to the screenlet center
		if (cx < 0 || cy < 0)
		{
			oldcx = cx = w / 2;
			oldcy = cy = h / 2;
		}
		// oldcx/oldcy keep this scaled value, so resize multiplies from it instead of compounding
		// earlier resizes.
		oldcx = cx = (int)(cx * OSLWEngine.OSLW_SCALE);
		oldcy = cy = (int)(cy * OSLWEngine.OSLW_SCALE);
	}
	
	@Override
	public boolean resize(float scale)
	{
		// need to override resize() in SLAClock because of relative position of center point
		if (super.resize(scale))
		{
			int ncx = (int)(oldcx * scale);
			int ncy = (int)(oldcy * scale);
			cx = ncx;
			cy = ncy;
			
			return true;
		}
		
		return false;
	}

	@Override
	public void draw(Canvas c, boolean noCheck)
	{
		if (!status)
			return;
		
		int len = getComponentSize();
		updateTime();
		for (int i = 0; i < len; i++)
		{
			ScreenletComponent comp = getComponentIdx(i);
			
			switch (comp.getComponentID())
			{
				case CID_HHAND:
					// 30 degrees per hour plus half a degree per minute; e.g. 3:30 gives 90 + 15 =
					// 105.
					drawClockHand(comp, c, hour * 30f + minute / 2f, noCheck);
					break;
					
				case CID_MHAND:
					drawClockHand(comp, c, minute * 360f / 60f, noCheck);
					break;
					
				case CID_SHAND:
					drawClockHand(comp, c, second * 360f / 60f, noCheck);
					break;
					
				case CID_DIAL:
				case CID_COVER:
					drawComponent(comp, c, noCheck);
					break;
			}
		}
	}
	
	private void updateTime()
	{
		Calendar cal = Calendar.getInstance();
		if (diffgmt != 0)
		{
			cal.add(Calendar.MINUTE, diffgmt);
		}
		// Calendar.HOUR runs 0 to 11, so noon and midnight both map to 0.
		hour = cal.get(Calendar.HOUR);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
	}
	
	private void drawClockHand(ScreenletComponent comp, Canvas c, float degrees, boolean noCheck)
	{
		// Saving and restoring keeps this rotation from affecting later components.
		c.save();
		// The pivot is the center offset from the pin when pinned, otherwise from the screenlet
		// position plus the engine offsets.
		if (isPined())
			c.rotate(degrees, pin.x + cx, pin.y + cy);
		else
			c.rotate(degrees, x + cx + OSLWEngine.OSLW_XOFFSET, y + cy + OSLWEngine.OSLW_YOFFSET);

		drawComponent(comp, c, noCheck);
		c.restore();
	}
}
