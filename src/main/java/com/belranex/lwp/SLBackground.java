/*
 * Fills an area with a linear gradient. The colors and direction come from XML tags, and initDone
 * turns them into a single drawable component at x, y, w, h. The color list is padded to at least
 * two entries and every color is forced opaque.
 */
package com.belranex.lwp;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class SLBackground extends Screenlet {

	private GradientDrawable gdraw;
	private Orientation direction = Orientation.LEFT_RIGHT;
	private Vector<Integer> colors = new Vector<Integer>();

	public SLBackground(String sid) {
		super(sid);
	}

	@Override
	public boolean initComponent(String name, XmlPullParser xpp) {
		String tmp;
		boolean result = false;
		/*
		 * <color value="0x000000">
		 */
		if ("color".equalsIgnoreCase(name)) {
			tmp = xpp.getAttributeValue(null, "value");
			// Long.decode accepts "0x", "#" and leading-zero octal forms, and eight hex digits
			// with a high alpha byte; a bad value throws out of initComponent.
			colors.add(Long.decode(tmp).intValue());
			result = true;
		}
		/*
		 * <direction value="l_r | t_b | tr_bl | tl_br">
		 */
		if ("direction".equalsIgnoreCase(name)) {
			tmp = xpp.getAttributeValue(null, "value");
			if ("l_r".equalsIgnoreCase(tmp)) {
				direction = Orientation.LEFT_RIGHT;
			} else if ("t_b".equalsIgnoreCase(tmp)) {
				direction = Orientation.TOP_BOTTOM;
			} else if ("tr_bl".equalsIgnoreCase(tmp)) {
				direction = Orientation.TR_BL;
			} else if ("tl_br".equalsIgnoreCase(tmp)) {
				direction = Orientation.TL_BR;
			}
			// The tag is accepted even when the value is unknown; in that case the previous
			// direction stays.
			result = true;
		}
		return result;
	}

	@Override
	public void initDone() {
		// When the screenlet is disabled, no component is created, so nothing is drawn.
		if (status == false)
			return;
		if (colors.size() == 0) {
			// black -> black
			colors.add(new Integer(0));
			colors.add(new Integer(0));
		}
		// A single color becomes a flat fill, because GradientDrawable is given two equal stops.
		if (colors.size() == 1) {
			// duplicate color
			colors.add(colors.get(0));
		}
		int[] c = new int[colors.size()];
		for (int i = 0; i < colors.size(); i++) {
			// The alpha is forced to full, so 0x80ff0000 becomes 0xffff0000.
			c[i] = colors.get(i).intValue() | 0xff000000;
		}
		gdraw = new GradientDrawable(direction, c);
		gdraw.setSize(w, h);
		addComponent(new ScreenletComponent(this, 0, gdraw, x, y, w, h));
	}

}
