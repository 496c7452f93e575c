package com.belranex.lwp;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * One OSLWEngine per service, shared by every wallpaper engine it creates; the statics below let
 * other classes reach it.
 */
public class OSLWService extends WallpaperService {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
	 */
	private static OSLWService instance;
	// Set by OSLWReceiver when the default wallpaper or its saved edits change; the next frame
	// reopens it.
	private static boolean reload;

	private OSLWEngine engine;
	// Error of the last failed open: drawn every frame and not retried until forceClose or reload.
	private int engineError;

	public static OSLWService getInstance() {
		return instance;
	}

	public static void setReload() {
		reload = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		OSLWTracker.startTracker(this);
		OSLWEngine.initOSLW(this);
		loadSettings();
		engine = new OSLWEngine(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Usage is reported while the engine still holds its current wallpaper, before it is
		// closed.
		updateUsage();
		engine.close();
		instance = null;
		OSLWTracker.stopTracker();
	}

	@Override
	public Engine onCreateEngine() {
		return new OSLWWallpaperEngine();
	}

	public OSLWEngine getEngine() {
		return engine;
	}

	/**
	 * Frees the engine for an app screen that opens its own; the next frame opens it again.
	 */
	public void forceClose() {
		engine.close();
		// Clearing the stored error lets the next frame try to open again instead of drawing the
		// old error.
		engineError = 0;
	}

	public void updateUsage() {
		// Nothing opened yet means no wallpaper to report.
		if (engine.getCurrentLWP() != null) {
			OSLWUtil.updateUsage(engine.getCurrentLWP(), engine.getCurrentLWPUptime());
			engine.resetCurrentLWPUptime();
		}
	}

	/**
	 * Same keys, defaults and parsing as OSLWSettings.onSharedPreferenceChanged.
	 */
	private void loadSettings() {
		SharedPreferences sp = getSharedPreferences("OSLW", MODE_PRIVATE);
		try {
			// A stored value that is not a number keeps the current one. The same holds for every
			// key below.
			OSLWEngine.OSLW_FPS = Integer.parseInt(sp.getString("fps", String.valueOf(OSLWEngine.OSLW_FPS)));
		} catch (Exception e) {
		}
		try {
			OSLWEngine.OSLW_ANIMATION_STEP = Integer.parseInt(sp.getString("step", String.valueOf(OSLWEngine.OSLW_ANIMATION_STEP)));
		} catch (Exception e) {
		}
		try {
			// Bit 1 of OSLW_SOUND is the touch sound and bit 4 the shake sound; 254 and 251 clear
			// only that bit of the low byte. Starting from 1, touch off and shake on give 1 & 254
			// = 0, then 0 | 4 = 4.
			if (sp.getBoolean("sound_touch", true))
				OSLWEngine.OSLW_SOUND |= 1;
			else
				OSLWEngine.OSLW_SOUND &= 254;
		} catch (Exception e) {
		}
		try {
			if (sp.getBoolean("sound_shake", false))
				OSLWEngine.OSLW_SOUND |= 4;
			else
				OSLWEngine.OSLW_SOUND &= 251;
		} catch (Exception e) {
		}
		try {
			OSLWEngine.OSLW_LANDSCAPE_MODE = Integer.parseInt(sp.getString("landscape_mode", String.valueOf(OSLWEngine.OSLW_LANDSCAPE_MODE)));
		} catch (Exception e) {
		}
		try {
			OSLWEngine.OSLW_LOCK_BACKGROUND = sp.getBoolean("lock_background", false) ? 1 : 0;
		} catch (Exception e) {
		}
		try {
			OSLWEngine.OSLW_OWN_BACKGROUND = sp.getBoolean("own_background", false) ? 1 : 0;
		} catch (Exception e) {
		}
		try {
			OSLWEngine.OSLW_OWN_BACKGROUND_IMG = sp.getString("own_background_img", OSLWEngine.OSLW_OWN_BACKGROUND_IMG);
		} catch (Exception e) {
		}
	}

	/**
	 * Draws through the holder handed to onSurfaceCreated/onSurfaceChanged, on the main thread,
	 * at OSLW_FPS while visible.
	 */
	class OSLWWallpaperEngine extends Engine implements Runnable, SensorEventListener {
		/**
		 * Bound to the thread that builds the engine, so every frame runs there.
		 */
		private final Handler handler = new Handler();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		private final GestureDetector gestures = new GestureDetector(OSLWService.this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						return engine.onSingleTapConfirmed((int) e.getX(), (int) e.getY());
					}
				});
		private SurfaceHolder holder;
		private int width, height;
		private boolean visible;

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			visible = false;
			handler.removeCallbacks(this);
			sensors.unregisterListener(this);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			this.holder = holder;
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.holder = holder;
			this.width = width;
			this.height = height;
			// The skin is scaled to the device size when opened, so a new size reopens it.
			forceClose();
			if (visible)
				run();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			engine.onVisibilityChange(visible);
			if (visible) {
				// The accelerometer is registered only while visible and released when hidden or
				// destroyed.
				sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
				run();
			} else {
				sensors.unregisterListener(this);
				handler.removeCallbacks(this);
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// As OSLWEngine.loadLWP computes it: 0 shows the left end of the skin, 1 the right.
			OSLWEngine.OSLW_USER_XOFFSET = xOffset;
			// Example: device 480 and skin 960 wide, xOffset 0.5 gives (960 - 480) * 0.5 * -1 =
			// -240. A skin no wider than the device stays centred whatever the offset.
			if (OSLWEngine.OSLW_DEVICE_WIDTH >= OSLWEngine.OSLW_WIDTH)
				OSLWEngine.OSLW_XOFFSET = (OSLWEngine.OSLW_DEVICE_WIDTH - OSLWEngine.OSLW_WIDTH) / 2;
			else
				OSLWEngine.OSLW_XOFFSET = (int) ((OSLWEngine.OSLW_WIDTH - OSLWEngine.OSLW_DEVICE_WIDTH) * xOffset * -1);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestures.onTouchEvent(event);
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
			if (WallpaperManager.COMMAND_DROP.equals(action))
				engine.onIconDropped(x, y);
			return null;
		}

		public void onSensorChanged(SensorEvent event) {
			// Compared squared to spare a square root: 4 * g * g is about 384.7 (m/s²)².
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// Over twice gravity counts as a shake; OSLWEngine.onShake ignores repeats within 3 s.
			if (x * x + y * y + z * z > 4 * SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH)
				engine.onShake();
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		/**
		 * One frame: reopens after a reload, opens when closed (unless the last open failed), draws
		 * the wallpaper or the error text, and schedules the next frame while visible.
		 */
		public void run() {
			if (reload) {
				reload = false;
				forceClose();
			}
			// After a failed open, engineError stays non-zero, so no retry happens until
			// forceClose clears it.
			if (!engine.isOpen() && engineError == 0) {
				// An app screen may have changed the device size since the last open.
				OSLWEngine.OSLW_DEVICE_WIDTH = width;
				OSLWEngine.OSLW_DEVICE_HEIGHT = height;
				engineError = engine.open();
			}
			if (engineError != 0) {
				OSLWUtil.drawHourglass(OSLWService.this, paint, holder, engine.getErrorMessage(engineError));
			} else {
				Canvas c = null;
				try {
					// lockCanvas can return null while the surface is not ready. Only a canvas
					// that was locked is posted back.
					c = holder.lockCanvas();
					if (c != null)
						engine.drawLWP(c, false);
				} finally {
					if (c != null)
						holder.unlockCanvasAndPost(c);
				}
			}
			// run is also called directly from onSurfaceChanged and onVisibilityChanged. Dropping
			// any pending frame first keeps a single frame loop.
			handler.removeCallbacks(this);
			// Integer division: 20 fps gives a delay of 50 ms.
			if (visible)
				handler.postDelayed(this, 1000 / OSLWEngine.OSLW_FPS);
		}
	}
}
