package com.belranex.lwp;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of all screenlets: a box of components at x,y (skin pixels times OSLW_SCALE) that the
 * engine draws, animates and the editor moves, zooms, pins and hides.
 */
public abstract class Screenlet {
	protected OSLWEngine engine;
	protected boolean status;
	/**
	 * Skin coordinates times OSLW_SCALE once init is done; getBounds adds the engine offsets to
	 * place them on screen.
	 */
	protected int x, y, w, h;
	/**
	 * Screen position of a pinned screenlet; -1,-1 when not pinned.
	 */
	protected Point pin = new Point(-1, -1);

	private String type;
	private Vector<ScreenletComponent> components = new Vector<ScreenletComponent>();
	/**
	 * Component bounds and size at zoom 1.0, so resize never compounds.
	 */
	private Vector<Rect> basebounds = new Vector<Rect>();
	private int basew, baseh;
	private float scale = 1.0f;

	private int alpha = 255;
	private int alphachange = 0;
	private int blink = 255;
	private int blinkdir = -1;
	private int angle = 0;
	private int rotate = 0;
	private Point speed = new Point(0, 0);
	private boolean deleted = false;

	public Screenlet(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * Reads x, y, w and h, hands every element inside to initComponent and stops on this
	 * element's end tag. A failing attribute, element or initDone clears status; malformed XML
	 * throws to the engine. The screenlet is scaled by OSLW_SCALE only after initDone.
	 */
	public boolean init(OSLWEngine engine, XmlPullParser xpp) throws XmlPullParserException,
			IOException {
		this.engine = engine;
		// Depth of this start tag. The loop ends only at the end tag on the same depth, so end
		// tags of nested elements do not stop it.
		int depth = xpp.getDepth();
		status = true;
		try {
			// A missing attribute reads as 0. A non-number clears status and leaves the attributes
			// after it unread.
			x = getInt(xpp, "x");
			y = getInt(xpp, "y");
			w = getInt(xpp, "w");
			h = getInt(xpp, "h");
		} catch (Exception e) {
			status = false;
		}
		while (xpp.next() != XmlPullParser.END_TAG || xpp.getDepth() > depth) {
			if (xpp.getEventType() == XmlPullParser.END_DOCUMENT)
				throw new XmlPullParserException("<" + type + "> has no end tag");
			if (xpp.getEventType() == XmlPullParser.START_TAG) {
				try {
					initComponent(xpp.getName(), xpp);
				} catch (Exception e) {
					status = false;
				}
			}
		}
		// Without w or h the screenlet spans its components, or the whole skin when it has none.
		if (w <= 0 || h <= 0) {
			// Component bounds are still unscaled here, so the skin size is divided back. Example:
			// OSLW_WIDTH 960 at scale 2 gives 480.
			Rect r = new Rect(0, 0, (int) (OSLWEngine.OSLW_WIDTH / OSLWEngine.OSLW_SCALE),
					(int) (OSLWEngine.OSLW_HEIGHT / OSLWEngine.OSLW_SCALE));
			if (components.size() > 0) {
				// The union starts empty, so the result is exactly the components' extent.
				r.setEmpty();
				for (int i = 0; i < components.size(); i++) {
					r.union(components.get(i).getBounds());
				}
			}
			// right and bottom, not width and height, so space left of or above the first
			// component is included.
			if (w <= 0) w = r.right;
			if (h <= 0) h = r.bottom;
		}
		try {
			initDone();
		} catch (Exception e) {
			status = false;
		}
		// initDone sees the unscaled values. Example: w 100 at scale 1.5 becomes 150.
		float s = OSLWEngine.OSLW_SCALE;
		x = (int) (x * s);
		y = (int) (y * s);
		basew = w = (int) (w * s);
		baseh = h = (int) (h * s);
		for (int i = 0; i < components.size(); i++) {
			Rect r = components.get(i).getBounds();
			r.set((int) (r.left * s), (int) (r.top * s), (int) (r.right * s), (int) (r.bottom * s));
			// Copies of the scaled rects. resize always starts from these, never from the current
			// bounds.
			basebounds.add(new Rect(r));
		}
		return status;
	}

	private static int getInt(XmlPullParser xpp, String name) {
		String v = xpp.getAttributeValue(null, name);
		return v == null ? 0 : Integer.parseInt(v);
	}

	public abstract boolean initComponent(String name, XmlPullParser xpp);

	public void initDone() {
	}

	public void stepAnimation() {
	}

	/**
	 * Draws the components in the order they were added (SLBackground and SLPhoto rely on it).
	 */
	public void draw(Canvas canvas, boolean noCheck) {
		if (!status)
			return;
		for (int i = 0; i < components.size(); i++) {
			drawComponent(components.get(i), canvas, noCheck);
		}
	}

	/**
	 * Draws the component at its place on screen with the screenlet's alpha and angle. Unless
	 * noCheck is set, a component wholly off the device is skipped.
	 */
	public void drawComponent(ScreenletComponent c, Canvas canvas, boolean noCheck) {
		Drawable d = c.getBitmap();
		if (d == null)
			return;
		Rect b = getBounds();
		Rect r = new Rect(c.getBounds());
		r.offset(b.left, b.top);
		// Tested against the device rect, not the skin.
		if (!noCheck && !Rect.intersects(r, new Rect(0, 0, OSLWEngine.OSLW_DEVICE_WIDTH,
				OSLWEngine.OSLW_DEVICE_HEIGHT)))
			return;
		canvas.save();
		// Rotating about the screenlet's centre turns all of its components together.
		canvas.rotate(angle, b.exactCenterX(), b.exactCenterY());
		d.setBounds(r);
		// The pulsing blink value replaces alpha only in fly mode with a positive alpha change.
		d.setAlpha(engine.getFlyMode() && alphachange > 0 ? blink : alpha);
		d.draw(canvas);
		canvas.restore();
	}

	public void addComponent(ScreenletComponent c) {
		components.add(c);
	}

	public ScreenletComponent getComponent(int componentId) {
		for (int i = 0; i < components.size(); i++) {
			if (components.get(i).getComponentID() == componentId)
				return components.get(i);
		}
		return null;
	}

	public ScreenletComponent getComponentIdx(int index) {
		return components.get(index);
	}

	public int getComponentSize() {
		return components.size();
	}

	/**
	 * A new rect on screen: at the pin, or at x,y moved by the engine's offsets.
	 */
	public Rect getBounds() {
		if (isPined())
			return new Rect(pin.x, pin.y, pin.x + w, pin.y + h);
		int l = x + OSLWEngine.OSLW_XOFFSET;
		int t = y + OSLWEngine.OSLW_YOFFSET;
		return new Rect(l, t, l + w, t + h);
	}

	public Rect getAbsoluteBounds() {
		return new Rect(x, y, x + w, y + h);
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}

	/**
	 * Zooms the loaded size and component bounds by ratio, the top-left staying put; false, with
	 * nothing changed, when the ratio would leave the screenlet or a component empty.
	 */
	public boolean resize(float ratio) {
		// Every size is checked before any is changed, so a refused ratio leaves no partial
		// resize. Example: basew 150 at 0.5 gives 75.
		if ((int) (basew * ratio) <= 0 || (int) (baseh * ratio) <= 0)
			return false;
		for (int i = 0; i < basebounds.size(); i++) {
			Rect r = basebounds.get(i);
			if ((int) (r.width() * ratio) <= 0 || (int) (r.height() * ratio) <= 0)
				return false;
		}
		for (int i = 0; i < basebounds.size(); i++) {
			Rect r = basebounds.get(i);
			// Components and basebounds share indexes. Only components present at the end of init
			// have a base rect and get resized.
			components.get(i).getBounds().set((int) (r.left * ratio), (int) (r.top * ratio),
					(int) (r.right * ratio), (int) (r.bottom * ratio));
		}
		w = (int) (basew * ratio);
		h = (int) (baseh * ratio);
		scale = ratio;
		return true;
	}

	public float getScale() {
		return scale;
	}

	public void setAlpha(int a) {
		blink = alpha = a;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlphaChange(int a) {
		alphachange = a;
		blink = alpha;
	}

	public int getAlphaChange() {
		return alphachange;
	}

	public void setAngle(int a) {
		angle = a;
	}

	public int getAngle() {
		return angle;
	}

	public void setRotate(int r) {
		rotate = r;
	}

	public int getRotate() {
		return rotate;
	}

	public void setSpeedH(int v) {
		speed.x = v;
	}

	public void setSpeedV(int v) {
		speed.y = v;
	}

	public Point getSpeed() {
		return new Point(speed);
	}

	/**
	 * A moving screenlet leaving the skin comes back in on the other side.
	 */
	public boolean getSpeedWrap() {
		return true;
	}

	/**
	 * One fly step: moves by the speed, turns by the rotate value and pulses alpha between 0 and
	 * the set alpha by the alpha change.
	 */
	public void fly() {
		if (speed.x != 0) {
			x += speed.x;
			// x is compared with OSLW_WIDTH, the scaled skin width. Leaving on one side re-enters
			// just outside the other.
			if (x > OSLWEngine.OSLW_WIDTH)
				x = -w;
			else if (x + w < 0)
				x = OSLWEngine.OSLW_WIDTH;
		}
		if (speed.y != 0) {
			y += speed.y;
			if (y > OSLWEngine.OSLW_HEIGHT)
				y = -h;
			else if (y + h < 0)
				y = OSLWEngine.OSLW_HEIGHT;
		}
		// The double modulo keeps the angle in 0..359 for a negative rotate. Example: 10 - 30 =
		// -20 becomes 340.
		angle = ((angle + rotate) % 360 + 360) % 360;
		if (alphachange > 0) {
			// Example: alpha 200, change 50 steps 200, 150, 100, 50, 0, then climbs back to 200.
			blink += blinkdir * alphachange;
			if (blink <= 0) {
				blink = 0;
				blinkdir = 1;
			} else if (blink >= alpha) {
				blink = alpha;
				blinkdir = -1;
			}
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setPositionOffset(int dx, int dy) {
		if (isPined()) {
			pin.offset(dx, dy);
		} else {
			x += dx;
			y += dy;
		}
	}

	/**
	 * Pins the screenlet where it is on screen now.
	 */
	public void setPin() {
		// The pin takes the current screen position, offsets included; an existing pin is left as
		// it is.
		if (!isPined())
			pin.set(x + OSLWEngine.OSLW_XOFFSET, y + OSLWEngine.OSLW_YOFFSET);
	}

	public void setPin(int px, int py) {
		pin.set(px, py);
	}

	public void unsetPin() {
		pin.set(-1, -1);
	}

	public Point getPin() {
		return new Point(pin);
	}

	public boolean isPined() {
		// Only the exact point -1,-1 means unpinned, so a pin at -1,5 still counts as pinned.
		return pin.x != -1 || pin.y != -1;
	}

	public void setDelete(boolean d) {
		deleted = d;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Event handlers return true when they used the event; the base uses none.
	 */
	public boolean onSingleTapConfirmed(int x, int y) {
		return false;
	}

	public boolean onIconDropped(int x, int y) {
		return false;
	}

	public boolean onShake() {
		return false;
	}

	public void onVisibilityChange(boolean visible) {
	}

	/**
	 * By default every event code is muted.
	 */
	public boolean isEventMute(int code) {
		return true;
	}

	public void close() {
	}
}
