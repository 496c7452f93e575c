/*
 * Plays a frame animation whose frames are grouped into events, where each event is tied to an
 * action code: idle, single tap, icon drop or shake. While the XML is parsed, each event tag
 * starts a group at the current frame index, and each frame tag with a loaded bitmap adds one
 * component. initDone closes the last group and picks an idle event. stepAnimation moves the
 * active event on once each frame's delay has passed, and draw paints only that event's current
 * frame. Touch, shake and drop callbacks switch to a weighted-random event for their action and
 * may play its sound; when a finite event runs out of loops, a new idle event is chosen.
 */
package com.belranex.lwp;

import android.graphics.Canvas;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public class SLActor extends Screenlet {

	/**
	 * Covers the inclusive frame range begin..end, played either forward with a wrap back to
	 * begin, or back and forth when reverse is set. A loop value of -1 or less repeats forever.
	 */
	private class Event {
		public static final int ACT_IDLE = 0;
		public static final int ACT_SINGLE_TAP = 1;
		public static final int ACT_ICON_DROP = 2;
		public static final int ACT_SHAKE = 4;

		public int action;
		public int begin;
		public int end;
		public int loop;
		public int weight;
		public boolean reverse;
		public String sound;
		public int soundloop;
		public float soundpitch;

		private int loopnow;
		private int current;
		private int dir;

		public void init() {
			current = begin;
			// loopnow starts at -1 and rises on each wrap, so loop=0 plays the range once and
			// loop=1 plays it twice before getNextFrame returns -1.
			loopnow = -1;
			dir = 1;
		}

		public void initAtRandomFrame() {
			init();
			// Offsets the start from begin by getRandom of the range length, which is 5 for frames
			// 3..7.
			current = begin + OSLWUtil.getRandom(end - begin + 1);
		}

		public int getCurrentFrame() {
			return current;
		}

		public int getNextFrame() {
			current += dir;
			if (reverse) {
				// At each end the frame is clamped and the direction flips, so the edge frame is
				// returned twice; for begin 0 and end 2 the sequence is 0,1,2,2,1,0,0,1.
				if (current < begin || current > end) {
					loopnow++;
					if (current < begin) {
						current = begin;
						dir = 1;
					} else if (current > end) {
						current = end;
						dir = -1;
					}
				}
			} else {
				if (current > end) {
					loopnow++;
					current = begin;
				}
			}
			if (loop <= -1) {
				return current;
			} else {
				// For example, with loop=1 and frames 0..1 forward, the calls return 1,0,1 and
				// then -1 on the second wrap, when loopnow reaches 1.
				return loopnow >= loop ? -1 : current;
			}
		}
	}

	/**
	 * Maps each action code to every event declared for it, so getEvent can choose among them by
	 * weight.
	 */
	private Hashtable<Integer, Vector<Event>> eventHash = new Hashtable<Integer, Vector<Event>>();
	private Event event = null;
	/**
	 * The index the next loaded frame will receive; events store their begin and end as these
	 * indices.
	 */
	private int frameIdx = 0;
	private long lastupdatetime;

	public SLActor(String sid) {
		super(sid);
	}

	@Override
	public boolean initComponent(String name, XmlPullParser xpp) {
		try {
			/*
			 * <event action="1" loop="-1" weight="1" reverse="0">
			 */
			if ("event".equalsIgnoreCase(name)) {
				// The previous event ends at the last frame added before this tag; if it got no
				// frames, end is below begin.
				if (event != null) {
					// finish last event
					event.end = frameIdx - 1;
					Vector<Event> v = eventHash.get(new Integer(event.action));
					if (v == null) {
						v = new Vector<Event>();
					}
					v.add(event);
					eventHash.put(new Integer(event.action), v);
				}
				// start new event
				event = new Event();
				event.action = Integer.parseInt(xpp.getAttributeValue(null,
						"action"));
				event.loop = Integer
						.parseInt(xpp.getAttributeValue(null, "loop"));
				event.weight = Integer.parseInt(xpp.getAttributeValue(null,
						"weight"));
				// false if not 1
				event.reverse = "1"
						.equals(xpp.getAttributeValue(null, "reverse"));
				event.sound = xpp.getAttributeValue(null, "sound");
				event.soundloop = 0;
				event.soundpitch = 0.0f; // random
				try {
					event.soundloop = Integer.parseInt(xpp.getAttributeValue(
							null, "soundloop"));
				} catch (Exception ex) {
				}
				try {
					event.soundpitch = Float.parseFloat(xpp.getAttributeValue(
							null, "soundpitch"));
				} catch (Exception ex) {
				}
				event.begin = frameIdx;
				return true;
			}
			/*
			 * <frame src="res_id" x="0" y="0" w="0" h="0" delay="100">
			 */
			if ("frame".equalsIgnoreCase(name)) {
				ScreenletComponent c;
				c = new ScreenletComponent(this, frameIdx, xpp);
				String delay = xpp.getAttributeValue(null, "delay");
				if (delay == null)
					delay = "0";
				c.setValue("delay", delay);
				// A frame is counted only when its bitmap loaded, so event ranges index loaded
				// frames only.
				if (c.getBitmap() != null) {
					addComponent(c);
					frameIdx++;
				}
				return true;
			}
		} catch (Exception e) {
			// A malformed event is dropped, so it claims no frames.
			if ("event".equalsIgnoreCase(name))
				event = null;
		}
		return false;
	}

	@Override
	public void initDone() {
		// - save last event
		if (event != null) {
			event.end = frameIdx - 1;
			Vector<Event> v = eventHash.get(new Integer(event.action));
			if (v == null) {
				v = new Vector<Event>();
			}
			v.add(event);
			eventHash.put(new Integer(event.action), v);
		}
		// - get idle event
		event = getEvent(Event.ACT_IDLE);
		// An idle event (action 0) must be declared, because getEvent returns null when there is
		// none.
		event.initAtRandomFrame();
	}

	@Override
	public void stepAnimation() {
		super.stepAnimation();
		if (status == false)
			return;
		if (event == null)
			return;

		int currentframe = event.getCurrentFrame();
		ScreenletComponent c;

		// No component exists at this index, for example in an event that received no frames, so
		// the event advances without waiting for a delay.
		c = getComponent(currentframe);
		if (c == null) {
			// - get next event
			if (event.getNextFrame() < 0) {
				// - end of event, restart idle
				event = getEvent(Event.ACT_IDLE);
				event.init();
			}
			return;
		}

		// - update frame
		String delay = c.getValue("delay");
		// The first step only records the time, so the first frame shows for a full delay.
		if (lastupdatetime == 0) {
			lastupdatetime = System.currentTimeMillis();
			return;
		}
		// The frame advances at most once per call, however much time has passed.
		if (System.currentTimeMillis() - lastupdatetime > Integer
				.parseInt(delay)) {
			// - get next event
			if (event.getNextFrame() < 0) {
				// - end of event, restart idle
				event = getEvent(Event.ACT_IDLE);
				event.init();
			}
			lastupdatetime = System.currentTimeMillis();
		}
	}

	@Override
	public void draw(Canvas canvas, boolean limitMode) {
		if (status == false)
			return;
		if (event == null)
			return;

		int currentframe = event.getCurrentFrame();

		ScreenletComponent c = getComponent(currentframe);
		if (c == null) {
			return;
		}

		drawComponent(c, canvas, limitMode);
	}

	public boolean hasSingleTapEvent() {
		return getEvent(Event.ACT_SINGLE_TAP) != null;
	}

	@Override
	public boolean onShake() {
		super.onShake();
		Event e = getEvent(Event.ACT_SHAKE);
		return onEvent(e, Event.ACT_SHAKE);
	}

	@Override
	public boolean onSingleTapConfirmed(int pos_x, int pos_y) {
		super.onSingleTapConfirmed(pos_x, pos_y);
		Event e = getEvent(Event.ACT_SINGLE_TAP);
		return onEvent(e, Event.ACT_SINGLE_TAP);
	}

	@Override
	public boolean onIconDropped(int x, int y) {
		super.onIconDropped(x, y);
		Event e = getEvent(Event.ACT_ICON_DROP);
		return onEvent(e, Event.ACT_ICON_DROP);
	}

	/**
	 * Replaces and restarts the active event and returns true; returns false and leaves the
	 * animation unchanged when the action has no event.
	 */
	public boolean onEvent(Event e, int type) {
		if (e == null)
			return false;
		event = e;
		event.init();
		// - sound
		if (event.sound != null && event.sound.length() > 0) {
			if (!isEventMute(type)) {
				float pitch = event.soundpitch;
				if (pitch == 0.0f) {
					Random r = new Random(System.currentTimeMillis());
					// A soundpitch of 0 means a random pitch of 0.5 + [0,1) + [0,0.5), which gives
					// a range of [0.5, 2.0).
					pitch = 0.5f + r.nextFloat() + r.nextFloat() / 2;
				}
				ScreenletSoundStore f = engine.getSoundStore();
				if (f != null)
					f.playSound(event.sound, event.soundloop, pitch);
			}
		}
		return true;
	}

	@Override
	public boolean isEventMute(int code) {
		// Sound is allowed only when the code shares a bit with OSLWEngine.OSLW_SOUND.
		return (code & OSLWEngine.OSLW_SOUND) == 0;
	}

	/**
	 * 
	 * @param action
	 * @return a weighted random event for the action, or null if none is
	 *         defined
	 */
	private Event getEvent(int action) {
		// - search event
		Vector<Event> v = eventHash.get(new Integer(action));
		// The selection draws 1..total and walks the cumulative ranges. With weights 2 and 1 the
		// total is 3: a draw of 1 or 2 picks the first event and 3 picks the second. The weights
		// must sum to more than zero, or nextInt throws.
		if (v != null) {
			// - get total weight
			int totalweight = 0;
			int i, j, k;
			for (i = 0; i < v.size(); i++) {
				totalweight += v.get(i).weight;
			}
			Random r = new Random(System.currentTimeMillis());
			int selected = r.nextInt(totalweight) + 1;
			totalweight = 0;
			// - pick the event whose weight range contains the selection
			for (i = 0; i < v.size(); i++) {
				j = totalweight;
				totalweight += v.get(i).weight;
				k = totalweight;
				// This holds when selected lies in (j, k], the range this event adds to the
				// running total.
				if (selected > j) {
					if (selected <= k) {
						return v.get(i);
					}
				}
			}
			return null;
		} else
			return null;
	}
}
