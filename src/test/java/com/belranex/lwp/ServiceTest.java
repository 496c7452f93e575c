package com.belranex.lwp;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.ListView;

import com.belranex.lwp.stub.LwpPacker;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/** The live wallpaper service: drawing, reloading, input, settings and setting a wallpaper as default. */
public class ServiceTest extends ServerCase {

	/**
	 * The surface is 480 by 800. The scrolling skin is 960 wide, twice W, so a quarter offset
	 * moves it 0.25 * (960 - 480) = 120 pixels.
	 */
	private static final int W = 480, H = 800;
	// Colours of the "actors" sample: its wall and its actor's frame for each event.
	private static final int WALL = 0xff102010;
	private static final int IDLE = 0xff808080, TAP = 0xff00ffff, SHAKE = 0xffffff00, DROP = 0xffff00ff;

	/** Stand-in for the wallpaper's surface: its canvas draws into a bitmap and frames are counted. */
	static class Holder implements SurfaceHolder {
		/**
		 * Every frame draws into this one bitmap, so a pixel keeps the last frame drawn there.
		 * Tests erase it to 0 to prove that a new frame came.
		 */
		final Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		int frames;

		int px(int x, int y) {
			return bmp.getPixel(x, y);
		}

		/**
		 * Each locked canvas counts as one frame. Tests compare this count across a span of looper
		 * time.
		 */
		public Canvas lockCanvas() {
			frames++;
			return new Canvas(bmp);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		/**
		 * Nothing to post: the canvas already drew into bmp.
		 */
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, W, H);
		}

		public Surface getSurface() {
			return null;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}
	}

	private final Holder holder = new Holder();
	private ServiceController<OSLWService> controller;
	private WallpaperService.Engine wp;
	private Sensor accel;

	@After
	public void stopService() throws InterruptedException {
		// After destroy getInstance is null, so the key and report count are read before it.
		if (OSLWService.getInstance() != null) {
			// ends as the system does, and waits for the usage report before the store stops
			if (wp != null)
				wp.onDestroy();
			String lwp = OSLWService.getInstance().getEngine().getCurrentLWP();
			// The count is taken before destroy, so the wait below sees the report that the
			// destroy sends.
			int n = lwp == null ? 0 : server.usageReports(lwp);
			controller.destroy();
			if (lwp != null) {
				waitFor("last report", () -> server.usageReports(lwp) > n);
				Thread.sleep(200); // its answer, or the client retries it on the next test's store
			}
		}
		// engine settings are static: back to their defaults for the next test
		OSLWEngine.OSLW_FPS = 10;
		OSLWEngine.OSLW_ANIMATION_STEP = 10;
		OSLWEngine.OSLW_SOUND = 1;
		OSLWEngine.OSLW_LANDSCAPE_MODE = 0;
		OSLWEngine.OSLW_LOCK_BACKGROUND = 0;
		OSLWEngine.OSLW_OWN_BACKGROUND = 0;
		OSLWEngine.OSLW_OWN_BACKGROUND_IMG = "";
		OSLWEngine.OSLW_USER_XOFFSET = 0;
	}

	/** Puts a sample wallpaper in the local list under the store key, as an install leaves it. */
	private void install(String key, String folder) throws Exception {
		// A fresh test has no wallpaper folder yet, and pack writes into it.
		new File(OSLWEngine.OSLW_PATH_LWP).mkdirs();
		LwpPacker.pack(new File("stubs/wallpapers/" + folder), new File(OSLWEngine.OSLW_PATH_LWP, key));
		// The local list gets the key, with the folder name as its value.
		OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, key, folder);
	}

	private OSLWService start() {
		controller = Robolectric.buildService(OSLWService.class).create();
		return controller.get();
	}

	/** Starts the service and shows its wallpaper on the holder, as the system does. */
	private OSLWService show() {
		OSLWService svc = start();
		SensorManager sm = (SensorManager) svc.getSystemService(SensorManager.class);
		// The accelerometer is added before the engine is made, so it is present whenever the
		// engine looks for it.
		accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accel);
		wp = svc.onCreateEngine();
		// Create, surface created, surface changed, then visible: the order the system uses.
		wp.onCreate(holder);
		wp.onSurfaceCreated(holder);
		wp.onSurfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		wp.onVisibilityChanged(true);
		return svc;
	}

	private static void frames(long ms) {
		// Runs the main looper ms forward, which draws the frames posted in that time. At 20
		// frames a second, 1000 ms gives 20 frames.
		ShadowLooper.idleMainLooper(ms, MILLISECONDS);
	}

	private void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up at one point, 50 ms apart. Then 400 ms of frames lets the tap's frame show.
		wp.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wp.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		frames(400);
	}

	private void shake(float ax, float ay, float az) {
		// Values are in m/s², and the timestamp uses the shadow clock.
		shadowOf((SensorManager) OSLWService.getInstance().getSystemService(SensorManager.class))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
						.setValues(new float[] { ax, ay, az }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/** Draws frames until the pixel has the colour: the engine hands a shake to its screenlets on a thread. */
	private void waitColour(int x, int y, int colour) throws InterruptedException {
		waitFor("colour " + Integer.toHexString(colour), () -> {
			// Each poll draws 100 ms of frames, so a change made on another thread reaches the
			// holder.
			frames(100);
			return holder.px(x, y) == colour;
		});
	}

	/** The animator's frame as the engine draws it now, without a frame of the service. */
	private static int animatorColour(OSLWEngine e) {
		// A separate bitmap leaves holder.frames untouched. (30, 30) lies on the animator.
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		e.drawLWP(new Canvas(b), false);
		return b.getPixel(30, 30);
	}

	/** Whether the animator changes frame within about two seconds of clock and animation steps. */
	private static boolean animates(OSLWEngine e) throws InterruptedException {
		int c = animatorColour(e);
		// Up to 10 rounds: 300 ms of shadow clock and 200 ms of real time each, 3 s of clock in
		// all.
		for (int i = 0; i < 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			Thread.sleep(200);
			if (animatorColour(e) != c)
				return true;
		}
		return false;
	}

	// ---- live wallpaper jobs

	@Test
	public void drawsDefaultThenNewDefaultThenReopensAfterForceClose() throws Exception {
		install("k1002", "actors");
		install("k1001", "clocks");
		OSLWUtil.setAsDefault(tabs, "k1002");
		OSLWService svc = show();
		// The bottom-right corner is wall, and (150, 150) is on the idle actor.
		assertEquals(WALL, holder.px(W - 10, H - 10));
		assertEquals(IDLE, holder.px(150, 150));

		OSLWUtil.setAsDefault(tabs, "k1001");
		frames(100);
		assertEquals("k1001", svc.getEngine().getCurrentLWP());
		assertNotEquals(WALL, holder.px(W - 10, H - 10));

		svc.forceClose();
		assertFalse(svc.getEngine().isOpen());
		// With the bitmap erased to 0, a nonzero pixel after 100 ms proves the reopened engine
		// drew.
		holder.bmp.eraseColor(0);
		frames(100);
		assertTrue(svc.getEngine().isOpen());
		assertNotEquals(0, holder.px(W - 10, H - 10));
	}

	@Test
	public void tapShakeDropScrollAndVisibilityReachTheSkin() throws Exception {
		install("k1002", "actors");
		OSLWUtil.setAsDefault(tabs, "k1002");
		OSLWService svc = show();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5)); // past the engine's 3 s between shakes
		tap(110, 110);
		assertEquals(TAP, holder.px(110, 110));
		shake(0, 30, 0);
		waitColour(110, 110, SHAKE);
		wp.onCommand(WallpaperManager.COMMAND_DROP, 110, 110, 0, null, false);
		frames(100);
		assertEquals(DROP, holder.px(110, 110));

		// a quarter of the way: the 960-wide skin moves 120 pixels left
		wp.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
		// Screen x 20 is skin x 140, still on the actor. Screen x 150 is skin x 270, which is
		// wall.
		frames(100);
		assertEquals(DROP, holder.px(20, 110));
		assertEquals(WALL, holder.px(150, 150));
		// Back to offset 0 for the checks that follow.
		wp.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);

		wp.onVisibilityChanged(false);
		// Once hidden, 500 ms of looper time must add no frames, and the animator must not step.
		int drawn = holder.frames;
		// Leaves real time for work already under way to end before the counts.
		Thread.sleep(300);
		assertFalse(animates(svc.getEngine()));
		frames(500);
		assertEquals(drawn, holder.frames);
		wp.onVisibilityChanged(true);
		assertTrue(animates(svc.getEngine()));
	}

	@Test
	public void storedSettingsAreInForceAtStart() throws Exception {
		install("k1002", "actors");
		OSLWUtil.setAsDefault(tabs, "k1002");
		// fps, step and landscape_mode are stored as strings. The rest are booleans, except the
		// image path.
		tabs.getSharedPreferences("OSLW", 0).edit().putString("fps", "20").putString("step", "5")
				.putBoolean("sound_touch", false).putBoolean("sound_shake", true).putString("landscape_mode", "1")
				.putBoolean("lock_background", true).putBoolean("own_background", true)
				.putString("own_background_img", "/sdcard/me.png").commit();
		show();
		assertEquals(5, OSLWEngine.OSLW_ANIMATION_STEP);
		assertEquals(4, OSLWEngine.OSLW_SOUND);
		assertEquals(1, OSLWEngine.OSLW_LANDSCAPE_MODE);
		assertEquals(1, OSLWEngine.OSLW_LOCK_BACKGROUND);
		assertEquals(1, OSLWEngine.OSLW_OWN_BACKGROUND);
		assertEquals("/sdcard/me.png", OSLWEngine.OSLW_OWN_BACKGROUND_IMG);
		// 20 frames a second
		int drawn = holder.frames;
		frames(1000);
		// 20 frames a second for 1000 ms is 20 frames.
		assertEquals(20, holder.frames - drawn);
	}

	/** Long-presses the My Store row of key and waits until the app has set it. */
	private OSLWMyStore longPress(String key) throws InterruptedException {
		OSLWMyStore store = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
		ListView lv = store.getListView();
		int i = 0;
		// The row index is found by key, since the adapter's order is not the install order.
		while (!key.equals(store.myAdapter.getItem(i).getKey()))
			i++;
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
		// Ends on either outcome: the store finishing after a direct set, or the
		// set-live-wallpaper dialog showing.
		waitFor("set as default", () -> store.isFinishing() || showing(str(R.string.setlwp)) != null);
		return store;
	}

	@Test
	public void myStoreLongPressSetsDefaultInEachMode() throws Exception {
		install("k1002", "actors");
		// no live wallpaper picker and no service: static only, drawn into the system wallpaper
		assertTrue(OSLWEngine.OSLW_STATIC_ONLY);
		assertTrue(longPress("k1002").isFinishing());
		Bitmap b = Wallpapers.set;
		// The static wallpaper is twice the display width, for scrolling.
		assertEquals(2 * tabs.getWindowManager().getDefaultDisplay().getWidth(), b.getWidth());
		assertEquals(WALL, b.getPixel(b.getWidth() - 10, 10));
		assertEquals("k1002", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));

		// live wallpapers supported
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "android";
		ri.activityInfo.name = "Chooser";
		// Live wallpaper support is decided when the tabs are created, so the tabs are built again
		// after the chooser resolves.
		shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), ri);
		tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		assertFalse(OSLWEngine.OSLW_STATIC_ONLY);
		assertNull(showing(str(R.string.setlwp)));
		OSLWMyStore store = longPress("k1002");
		ok(showing(str(R.string.setlwp)));
		assertTrue(store.isFinishing());

		// With the service running, a long press sets the wallpaper without the dialog.
		start();
		assertTrue(longPress("k1002").isFinishing());
		assertNull(showing(str(R.string.setlwp)));
	}

	// ---- rules the live wallpaper rests on

	/** The rows under the hourglass logo, where drawHourglass writes its text. */
	private Bitmap textRows(Bitmap b) {
		int lh = BitmapFactory.decodeResource(tabs.getResources(), R.drawable.logo_ani_01).getHeight();
		// The text starts a third of the free height below the logo's top. For example, a 200-high
		// logo gives (800 - 200) / 3 + 200 = 400.
		int top = (H - lh) / 3 + lh;
		return Bitmap.createBitmap(b, 0, top, W, H - top);
	}

	private Bitmap hourglass(String msg) {
		Holder h = new Holder();
		// A holder of the same size lets sameAs compare whole rows.
		OSLWUtil.drawHourglass(tabs, new Paint(Paint.ANTI_ALIAS_FLAG), h, msg);
		return textRows(h.bmp);
	}

	@Test
	public void failedOpenDrawsItsErrorUntilADefaultIsSet() throws Exception {
		install("k1002", "actors");
		OSLWService svc = show();
		assertFalse(svc.getEngine().isOpen());
		Bitmap drawn = textRows(holder.bmp);
		assertTrue(drawn.sameAs(hourglass(svc.getEngine().getErrorMessage(OSLWEngine.OSLW_ERR_NO_DEFAULT))));
		// Only the text rows are compared; this check shows that the text alone tells the errors
		// apart.
		assertFalse(drawn.sameAs(hourglass(svc.getEngine().getErrorMessage(OSLWEngine.OSLW_ERR_IO))));

		OSLWUtil.setAsDefault(tabs, "k1002");
		frames(100);
		assertTrue(svc.getEngine().isOpen());
		assertEquals(WALL, holder.px(W - 10, H - 10));
	}

	@Test
	public void usageGoesToTheStoreOnShutdownAndDestroy() throws Exception {
		install("k1002", "actors");
		OSLWUtil.setAsDefault(tabs, "k1002");
		show();
		// Counts are read before the test, and checks go by difference.
		int reports = server.usageReports("k1002");
		long seconds = server.useSeconds("k1002");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(90));
		tabs.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		waitFor("shutdown report", () -> server.usageReports("k1002") == reports + 1);
		assertEquals(seconds + 90, server.useSeconds("k1002"));

		// the uptime restarted at the report
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		OSLWEngine engine = OSLWService.getInstance().getEngine();
		wp.onDestroy(); // the system ends the engines first
		controller.destroy();
		waitFor("destroy report", () -> server.usageReports("k1002") == reports + 2);
		// 90 s before the shutdown report plus 30 s after it gives 120.
		assertEquals(seconds + 120, server.useSeconds("k1002"));
		assertFalse(engine.isOpen());
		assertNull(OSLWService.getInstance());
	}

	@Test
	public void onlyInputOnTheActorOrAStrongShakeChangesIt() throws Exception {
		install("k1002", "actors");
		OSLWUtil.setAsDefault(tabs, "k1002");
		show();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		// The tap and the drop at (300, 300) miss the actor.
		tap(300, 300);
		wp.onCommand(WallpaperManager.COMMAND_DROP, 300, 300, 0, null, false);
		shake(0, 0, SensorManager.GRAVITY_EARTH); // lying still
		// A magnitude of 15 m/s² still leaves the actor idle, where 30 along y changes it.
		shake(12, 0, 9); // a turn of the hand
		// Gives the shake's thread time to act, so a wrong change would show.
		Thread.sleep(200);
		frames(100);
		assertEquals(IDLE, holder.px(110, 110));

		// taps are screen positions: the scrolled actor is hit where it is drawn
		wp.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
		tap(20, 110);
		assertEquals(TAP, holder.px(20, 110));
	}

	@Test
	public void appScreenClosesTheWallpaperWhichReopensAtItsSurfaceSize() throws Exception {
		install("k1002", "actors");
		OSLWUtil.setAsDefault(tabs, "k1002");
		OSLWService svc = show();
		wp.onVisibilityChanged(false);
		// Opening the app screen closes the wallpaper while it is hidden.
		Robolectric.buildActivity(OSLWTabs.class).setup();
		assertFalse(svc.getEngine().isOpen());
		assertNotEquals(W, OSLWEngine.OSLW_DEVICE_WIDTH); // the tabs set the display's size

		holder.bmp.eraseColor(0);
		// On reopening, the engine takes the holder's 480 by 800 frame, so actor and wall land on
		// the same pixels.
		wp.onVisibilityChanged(true);
		assertTrue(svc.getEngine().isOpen());
		assertEquals(IDLE, holder.px(150, 150));
		assertEquals(WALL, holder.px(W - 10, H - 10));
	}
}
