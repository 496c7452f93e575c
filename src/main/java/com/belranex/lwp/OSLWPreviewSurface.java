/*
 * Displays the wallpaper engine's content on a surface and lets the user drag a focused item or
 * swipe between virtual screens. A handler-posted runnable drives each frame: the first tick opens
 * the engine while a background thread shows an hourglass, and later ticks draw. Touch handling
 * and drawing lock on the surface holder, so engine state is not changed mid-draw. Screen changes
 * rewrite the engine's static offsets.
 */
package com.belranex.lwp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Renders OSLW content to the default Canvas of a surface
 * 
 */
public class OSLWPreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private boolean quit;
	private int offsetW, offsetH;
	private int lastX, lastY;
	private int downX, downY;
	private boolean dragging;
	private int lastedge;
	private boolean modified;

	private int screenIdx;

	OSLWPreview pmain;
	OSLWEngine engine;
	Handler handler;
	private Paint mypaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static boolean tipShown;

	private Context context;
	/**
	 * Construct object, initializing with any attributes we understand from a
	 * layout file.
	 * 
	 * @see android.view.SurfaceView#SurfaceView(android.content.Context,
	 *      android.util.AttributeSet)
	 */
	public OSLWPreviewSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// The hosting context must be an OSLWPreview, or this cast throws ClassCastException.
		pmain = (OSLWPreview) context;
		engine = pmain.getEngine();
		handler = pmain.getHandler();
		getHolder().addCallback(this);
		engineError = 0;
	}

	private final Runnable runnable = new Runnable() {
		public void run() {
			loop();
		}
	};

	public int getPointerX() {
		return lastX;
	}

	public int getPointerY() {
		return lastY;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		synchronized (getHolder()) {

			int x = (int) e.getX(0);
			int y = (int) e.getY(0);

			// While an item is focused, touches on the top or bottom panels return false so the
			// panels receive them.
			if (engine.getFocus() >= 0) {
				if (y <= pmain.getTopPanelHeight())
					return false;
				if (y >= getHeight() - pmain.getBottomPanelHeight())
					return false;
			}
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Focus is cleared first, so after highlight it reflects only a hit at this point.
				engine.setFocus(-1);
				engine.highlight(x, y);
				pmain.showPanel(false);
				if (engine.getFocus() >= 0) {
					dragging = true;
					lastedge = 0;
				}
				downX = x;
				downY = y;
				break;
			case MotionEvent.ACTION_UP:
				// A swipe counts only past half the width: with width 480, dx must exceed 240, and
				// dx = -300 calls changeScreen(1).
				if (!dragging) {
					int dx = (x - downX);
					if (Math.abs(dx) > getWidth() / 2)
						changeScreen(dx > 0 ? -1 : 1);
				}
				dragging = false;
				pmain.showPanel(engine.getFocus() >= 0);
				break;
			case MotionEvent.ACTION_MOVE:

				if (dragging) {
					// The delta is measured from the previous event's position, stored in
					// lastX/lastY below.
					int dx = (int) e.getX(0) - lastX;
					int dy = (int) e.getY(0) - lastY;
					engine.move(dx, dy);
					// Removing before posting keeps at most one pending frame while the redraw
					// happens at once.
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 0);
					int edge = engine.focusedAtEdge();
					// Within one drag, lastedge blocks paging back the opposite way; ACTION_DOWN
					// resets it to 0.
					if (edge < 0 && screenIdx > 0) {
						if (lastedge != 1) {
							changeScreen(-1);
							lastedge = -1;
						}
					} else {
						if (edge > 0 && screenIdx < pmain.getVirtualScreenNum() - 1 && lastedge != -1) {
							changeScreen(1);
							lastedge = 1;
						}
					}
				}

				break;
			}

			lastX = x;
			lastY = y;

			try {
				// Sleeping 16 ms while holding the lock limits touch processing to about 60 events
				// per second.
				Thread.sleep(16);
			} catch (Exception ex) {

			}
			return true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		OSLWEngine.OSLW_DEVICE_WIDTH = width;
		OSLWEngine.OSLW_DEVICE_HEIGHT = height;

		OSLWEngine.OSLW_XOFFSET = 0;
		OSLWEngine.OSLW_YOFFSET = 0;

		// The surface size becomes the device size, and the first frame runs one frame interval
		// later.
		handler.postDelayed(runnable, 1000 / OSLWEngine.OSLW_FPS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		handler.removeCallbacks(runnable);
		engine.close();
		// Clearing closing ends the hourglass loop that close() started.
		closing = false;
	}

	public volatile boolean opening;
	public volatile boolean closing;

	public void run() {
		// Runs on its own thread and repaints the hourglass each frame until both flags are false;
		// opening picks the loading text.
		while (opening || closing) {
			OSLWUtil.drawHourglass(pmain, mypaint, getHolder(), pmain.getString(opening ? R.string.loadlwp : R.string.saving2));
			try {
				Thread.sleep(1000 / OSLWEngine.OSLW_FPS);
			} catch (Exception ex) {
			}
		}
	}

	public void close() {
		handler.removeCallbacks(runnable);
		closing = true;
		// The hourglass keeps spinning during and after engine.close, until surfaceDestroyed
		// clears closing.
		Thread tdraw = new Thread(this);
		tdraw.start();

		engine.close();
		opening = false;

	}

	public boolean isModified() {
		return modified;
	}

	private void onOffsetsChanged() {
		float xoffset = 0;
		float yoffset = 0;

		// If the device is wider, content is centred: device 720 and content 480 give 120;
		// otherwise it pans by screen fraction: 5 screens, index 2, content 960 and device 480
		// give -240.
		if (OSLWEngine.OSLW_DEVICE_WIDTH >= OSLWEngine.OSLW_WIDTH) {
			OSLWEngine.OSLW_XOFFSET = (OSLWEngine.OSLW_DEVICE_WIDTH - OSLWEngine.OSLW_WIDTH) / 2;
		} else {
			xoffset = (1.0f / (pmain.getVirtualScreenNum() - 1)) * screenIdx;
			OSLWEngine.OSLW_XOFFSET = (int) ((OSLWEngine.OSLW_WIDTH - OSLWEngine.OSLW_DEVICE_WIDTH) * xoffset * -1);
		}
		if (OSLWEngine.OSLW_DEVICE_HEIGHT >= OSLWEngine.OSLW_HEIGHT) {
			OSLWEngine.OSLW_YOFFSET = (OSLWEngine.OSLW_DEVICE_HEIGHT - OSLWEngine.OSLW_HEIGHT) / 2;
		} else {
			// yoffset stays 0, so taller content gets a vertical offset of 0.
			OSLWEngine.OSLW_YOFFSET = (int) ((OSLWEngine.OSLW_HEIGHT - OSLWEngine.OSLW_DEVICE_HEIGHT) * yoffset * -1);
		}

	}

	/**
	 * The index is clamped to 0 through screen count minus one, and offsets change only when it
	 * moves, so the screen count there is at least 2.
	 */
	public void changeScreen(int offset) {
		if (offset < 0) {
			if (screenIdx > 0) {
				screenIdx--;
				onOffsetsChanged();
			}
		} else {
			if (screenIdx < pmain.getVirtualScreenNum() - 1) {
				screenIdx++;
				onOffsetsChanged();
			}
		}
	}

	public int getScreenIdx() {
		return screenIdx;
	}

	/**
	 * Zero means the engine opened or has not yet been tried; a non-zero code makes every tick
	 * show its message instead of retrying.
	 */
	private int engineError;

	private void drawScreenlets() {
		SurfaceHolder holder = getHolder();
		Canvas c = null;
		try {
			// lockCanvas can return null before the surface is ready, so unlocking is done only
			// for a locked canvas.
			c = holder.lockCanvas();
			if (c != null) {
				synchronized (holder) {
					engine.drawLWP(c, false);
				}

			}
		} finally {
			if (c != null) {
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	private void loop() {
		if (engine.isOpen())
			drawScreenlets();
		else {
			if (engineError != 0) {
				OSLWUtil.drawHourglass(pmain, mypaint, getHolder(), engine.getErrorMessage(engineError));
			} else {
				// hourglass is drawn by run() on a separate thread while the engine opens
				opening = true;
				Thread tdraw = new Thread(this);
				tdraw.start();
				// open blocks this tick; the flag drops afterwards so the hourglass thread stops.
				engineError = engine.open(pmain.getLWP());
				opening = false;
				// tipShown is static, so the help dialog appears at most once per process.
				if (engineError == 0 && !tipShown) {
					pmain.showDialog(OSLWPreview.DLG_HELP);
					tipShown = true;
				}
				pmain.showPanel(false);
			}
		}

		// Every path reposts itself, keeping the loop running until a removeCallbacks call.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 1000 / OSLWEngine.OSLW_FPS);

	}
}
