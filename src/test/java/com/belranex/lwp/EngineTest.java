/*
 * Opens sample wallpapers in an OSLWEngine, draws frames through TestLwp.draw and reads pixels to
 * check backgrounds, clocks, gauges, sensors, messages, photos, actors and the open errors.
 * Samples paint their parts in fixed colours, so each check compares a pixel to a named colour, to
 * a digit read from its red channel, or to a colour within a small per-channel margin. Device
 * events arrive as broadcasts, sensor events or direct engine calls, and the main looper is idled
 * so posted work runs before drawing; where the engine changes frames on its own, waitFor redraws
 * until the wanted colour appears. Each test gets a fresh engine, which is stopped and closed
 * afterwards.
 */
package com.belranex.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;

import com.belranex.lwp.stub.LwpPacker;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Runs under Robolectric with native graphics, so drawn bitmaps hold real pixel values.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTest {
	// colours of the sample images (stubs/wallpapers)
	private static final int DIAL = 0xFF203040, HHAND = 0xFFF0A000, MHAND = 0xFF4080F0;
	private static final int POINTER = 0xFFFF2020, CDIAL = 0xFF202060, LOW = 0xFFFF0000;
	private static final int BATDIAL = 0xFF303030, SMSDIAL = 0xFF606020, PHOTOBG = 0xFF402040;
	private static final int WALL = 0xFF102010, A1 = 0xFFFF8000, A2 = 0xFF0080FF;
	private static final int IDLE = 0xFF808080, TAP = 0xFF00FFFF, SHAKE = 0xFFFFFF00, DROP = 0xFFFF00FF;

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test object per test, so each test gets its own engine.
	 */
	private OSLWEngine engine = new OSLWEngine(ctx);

	/**
	 * Runs after every test, even a failed one, so no animation thread or open wallpaper carries
	 * into the next.
	 */
	@After
	public void tearDown() {
		engine.stopAnimation();
		engine.close();
	}

	/**
	 * Installs a sample and opens it, failing unless open returns 0.
	 */
	private void open(String sample) throws Exception {
		assertEquals(0, engine.open(TestLwp.install(ctx, sample)));
	}

	/** The digit n image is red 20+20n on green 0xC8; -1 for any other colour. */
	private static int digit(Bitmap b, int x, int y) {
		int c = b.getPixel(x, y);
		// Green 0xC8 marks a digit pixel and red gives the digit: red 0x64 (100) reads (100 - 20)
		// / 20 = 4.
		return ((c >> 8) & 0xFF) == 0xC8 ? (((c >> 16) & 0xFF) - 20) / 20 : -1;
	}

	private static boolean near(int want, int got) {
		// Checks blue, green and red (shifts 0, 8, 16), ignoring alpha, each within 3, for
		// gradient colours that may round.
		for (int s = 0; s < 24; s += 8) {
			if (Math.abs(((want >> s) & 0xFF) - ((got >> s) & 0xFF)) > 3)
				return false;
		}
		return true;
	}

	/** Draws until the pixel has the colour or 3 s pass; returns the last pixel. */
	private int waitFor(int x, int y, int colour) throws InterruptedException {
		int c = 0;
		// At most 60 tries 50 ms apart, about 3 s; idling first lets posted work change the frame.
		for (int i = 0; i < 60 && c != colour; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			c = TestLwp.draw(engine).getPixel(x, y);
			if (c != colour)
				Thread.sleep(50);
		}
		return c;
	}

	/** Pixel on a hand turned by degrees about the centre cx,cy, at distance r. */
	private static int onHand(Bitmap b, int cx, int cy, float degrees, int r) {
		double a = Math.toRadians(degrees);
		// Degrees run clockwise from twelve o'clock and screen y grows downward, so 90° at r = 40
		// about 120,120 lands on 160,120.
		return b.getPixel((int) Math.round(cx + r * Math.sin(a)), (int) Math.round(cy - r * Math.cos(a)));
	}

	/** Hour and minute hands point at the time, about the centre, at hand distances times k. */
	private void assertHands(Bitmap b, int cx, int cy, int k) {
		Calendar now = Calendar.getInstance();
		// Thirty degrees per hour plus half a degree per minute: 3:30 gives 90 + 15 = 105°; the
		// minute hand turns 6° per minute.
		float hour = now.get(Calendar.HOUR) * 30f + now.get(Calendar.MINUTE) / 2f;
		float minute = now.get(Calendar.MINUTE) * 6f;
		// The hour hand is checked 40 px out and the minute hand 75 px out, both times k for a
		// scaled skin.
		assertEquals(HHAND, onHand(b, cx, cy, hour, 40 * k));
		assertEquals(MHAND, onHand(b, cx, cy, minute, 75 * k));
	}

	@Test
	public void backgroundDrawsItsGradient() throws Exception {
		open("clocks");
		Bitmap b = TestLwp.draw(engine);
		// Pixels at the top and bottom edges should sit near the gradient's two end colours.
		assertTrue(near(0xFF102030, b.getPixel(470, 1)));
		assertTrue(near(0xFF304050, b.getPixel(470, 798)));
	}

	@Test
	public void backgroundTakesAnEightDigitColour() throws Exception {
		// The sample's 0x102030 is swapped for 0x80102030; the top row still matches its RGB,
		// since near ignores alpha.
		assertEquals(0, engine.open(TestLwp.install(ctx, "clocks", "0x102030", "0x80102030")));
		assertTrue(near(0xFF102030, TestLwp.draw(engine).getPixel(470, 1)));
	}

	/** Threads in OSLWEngine.run, the animation loop. */
	private static int animators() {
		int n = 0;
		for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : s) {
				// The break makes a thread count once, at its first frame in OSLWEngine.run.
				if (e.getClassName().equals(OSLWEngine.class.getName()) && e.getMethodName().equals("run")) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	@Test
	public void visibilityOffAndOnWithinAFrameKeepsOneAnimationThread() throws Exception {
		open("actors");
		Thread.sleep(300);
		int n = animators();
		// Turning visibility off and on faster than a frame must neither stack a second loop nor
		// leave none, so the count after 300 ms equals the count before.
		engine.onVisibilityChange(false);
		engine.onVisibilityChange(true);
		Thread.sleep(300);
		assertEquals(n, animators());
	}

	@Test
	public void wallpaperAndAnimatorDrawTheirFrames() throws Exception {
		open("actors");
		// 470,400 lies outside the animator, so only the wallpaper shows there.
		assertEquals(WALL, TestLwp.draw(engine).getPixel(470, 400));
		Set<Integer> seen = new HashSet<Integer>();
		// Up to 40 draws 50 ms apart (2 s) to see both animator frames at 30,30.
		for (int i = 0; i < 40 && seen.size() < 2; i++) {
			seen.add(TestLwp.draw(engine).getPixel(30, 30));
			Thread.sleep(50);
		}
		assertEquals(Set.of(A1, A2), seen);
	}

	@Test
	public void analogueClockTurnsItsHandsToTheTime() throws Exception {
		open("clocks");
		Bitmap b = TestLwp.draw(engine);
		// 22,22 is on the dial face, off both hands.
		assertEquals(DIAL, b.getPixel(22, 22));
		assertHands(b, 120, 120, 1);
	}

	@Test
	public void digitalClockAndCountdownShowTheirDigits() throws Exception {
		open("clocks");
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Bitmap b = TestLwp.draw(engine);
		// The digital clock's tens and ones digits at x 40 and 85 follow the 24-hour hour.
		assertEquals(hour / 10, digit(b, 40, 265));
		assertEquals(hour % 10, digit(b, 85, 265));
		// 2099 is more than 99 days away: the day digits stop at 99
		assertEquals(9, digit(b, 40, 335));
		assertEquals(9, digit(b, 85, 335));
	}

	@Test
	public void hourClockAndCalendarShowTheDate() throws Exception {
		open("clocks");
		Calendar now = Calendar.getInstance();
		Bitmap b = TestLwp.draw(engine);
		// The hour clock at 270,50 shows the hour's ones digit.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) % 10, digit(b, 270, 50));
		int day = now.get(Calendar.DAY_OF_MONTH);
		// Calendar row: the weekday as 0..6 (DAY_OF_WEEK minus 1), the month as zero-based
		// Calendar.MONTH mod 10, then the day-of-month tens and ones.
		assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, digit(b, 260, 130));
		assertEquals(now.get(Calendar.MONTH) % 10, digit(b, 305, 130));
		assertEquals(day / 10, digit(b, 350, 130));
		assertEquals(day % 10, digit(b, 395, 130));
	}

	@Test
	public void clocksSetToTheDeviceOffsetShowLocalTimeInDaylightSaving() throws Exception {
		TimeZone old = TimeZone.getDefault();
		TimeZone tz = TimeZone.getTimeZone("Europe/Berlin"); // or Sydney: one of them is in DST
		// Picks whichever of the two zones is in daylight saving now, so the test always covers a
		// DST offset.
		if (!tz.inDaylightTime(new Date()))
			tz = TimeZone.getTimeZone("Australia/Sydney");
		TimeZone.setDefault(tz);
		try {
			// The current offset in minutes, e.g. 7200000 ms / 60000 = 120 for summer Berlin, goes
			// into a gmt element inserted before each <center and <bitmap key="0" element of the
			// sample.
			String gmt = "<gmt value=\"" + tz.getOffset(System.currentTimeMillis()) / 60000 + "\"/>";
			assertEquals(0, engine.open(TestLwp.install(ctx, "clocks", "<center", gmt + "<center",
					"<bitmap key=\"0\"", gmt + "<bitmap key=\"0\"")));
			// Read after setDefault, so the expected hour is local time in the chosen zone.
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			Bitmap b = TestLwp.draw(engine);
			assertHands(b, 120, 120, 1);
			assertEquals(hour / 10, digit(b, 40, 265));
			assertEquals(hour % 10, digit(b, 85, 265));
			assertEquals(hour % 10, digit(b, 270, 50));
		} finally {
			// Restores the default zone so later tests see the usual time.
			TimeZone.setDefault(old);
		}
	}

	@Test
	public void batteryGaugesFollowTheBatteryBroadcast() throws Exception {
		open("gadgets");
		ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15)
				.putExtra("scale", 100).putExtra("status", 3));
		// Idling the main looper delivers the broadcast to the engine's receiver before the draw.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = TestLwp.draw(engine);
		assertEquals(BATDIAL, b.getPixel(40, 40));
		// Level 15 of scale 100 shows the digits 1 and 5, and both gauges draw in the LOW colour
		// at this level.
		assertEquals(1, digit(b, 85, 40));
		assertEquals(5, digit(b, 130, 40));
		assertEquals(LOW, b.getPixel(120, 75));
		assertEquals(LOW, b.getPixel(270, 50));
	}

	@Test
	public void compassPointerFollowsTheOrientationSensor() throws Exception {
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is added before open so the engine finds an orientation sensor to listen to.
		shadowOf(sm).addSensor(orientation);
		open("gadgets");
		// Before any reading, the pointer covers 120,155.
		assertEquals(POINTER, TestLwp.draw(engine).getPixel(120, 155));
		// the legacy listener smooths the azimuth over the last dozen readings
		for (int i = 1; i <= 13; i++) {
			// Thirteen readings of azimuth 90, spaced 20 ms apart by their timestamps.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
					.setValues(new float[] { 90, 0, 0 }).setTimestamp(i * 20000000L).build());
		}
		Bitmap b = TestLwp.draw(engine);
		// After the readings the pointer has left 120,155 and covers 75,200.
		assertEquals(CDIAL, b.getPixel(120, 155));
		assertEquals(POINTER, b.getPixel(75, 200));
	}

	@Test
	public void smsBoxShowsAReceivedSms() throws Exception {
		open("gadgets");
		// The SMS box's colour is absent before any message arrives.
		assertFalse(SMSDIAL == TestLwp.draw(engine).getPixel(22, 322));
		// a GSM deliver PDU from +31641600986 saying "How are you?"
		byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
		ctx.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }));
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap b = TestLwp.draw(engine);
		assertEquals(SMSDIAL, b.getPixel(22, 322));
		int text = 0;
		// Counts pixels of any other colour in the 280x80 text area; over 100 means text was
		// drawn.
		for (int x = 30; x < 310; x++) {
			for (int y = 330; y < 410; y++) {
				if (b.getPixel(x, y) != SMSDIAL)
					text++;
			}
		}
		assertTrue(text > 100);
	}

	private static byte[] hex(String s) {
		// Two hex characters per byte; an odd final character is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	@Test
	public void actorEventsSwitchFramesAndPlaySoundsPerSetting() throws Exception {
		open("actors");
		// Stopped so only the events below change the frame.
		engine.stopAnimation();
		OSLWEngine.OSLW_SOUND = 1 | 4; // tap and shake sound, drop is muted
		// The pool is read through reflection so its shadow can report which files were played.
		SoundPool pool = (SoundPool) field(engine.getSoundStore(), "pool");
		String dir = OSLWEngine.OSLW_PATH_LWP_MEM + "/actors.lwp/";
		assertTrue(engine.isInteractive());
		assertEquals(IDLE, TestLwp.draw(engine).getPixel(150, 150));

		// A tap on the actor is consumed, switches it to the TAP frame and plays tap.wav.
		assertTrue(engine.onSingleTapConfirmed(150, 150));
		assertEquals(TAP, TestLwp.draw(engine).getPixel(150, 150));
		assertTrue(shadowOf(pool).wasPathPlayed(dir + "tap.wav"));

		engine.onShake();
		// The shake frame appears asynchronously, hence the wait.
		assertEquals(SHAKE, waitFor(150, 150, SHAKE));
		assertTrue(shadowOf(pool).wasPathPlayed(dir + "shake.wav"));

		assertTrue(engine.onIconDropped(150, 150));
		assertEquals(DROP, TestLwp.draw(engine).getPixel(150, 150));
		// The drop frame shows, but drop.wav stays silent because its setting is left out of
		// OSLW_SOUND.
		assertFalse(shadowOf(pool).wasPathPlayed(dir + "drop.wav"));
	}

	private static Object field(Object o, String name) throws Exception {
		// Only the object's own class is searched, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The device's gallery: one row per path in DATA. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; tests set the rows before
		 * registering it.
		 */
		static String[] paths;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// Each row holds one value, so the projection must have exactly one column or
			// MatrixCursor rejects the row.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : paths) {
				c.addRow(new Object[] { p });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return 0;
		}
	}

	private String photo(int colour) throws Exception {
		// A solid 180x130 PNG in the cache dir, named by its colour's hex, e.g. ff11aa11.png.
		Bitmap b = Bitmap.createBitmap(180, 130, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		File f = new File(ctx.getCacheDir(), Integer.toHexString(colour) + ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	@Test
	public void photoShowsGalleryPhotosAndTheNextOnTap() throws Exception {
		Gallery.paths = new String[] { photo(0xFF11AA11), photo(0xFFAA1111) };
		// Registered under the authority media, so the engine's gallery query reaches Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		open("gadgets");
		Bitmap b = TestLwp.draw(engine);
		// 25,445 lies on the photo frame's background and 35,455 on the first photo.
		assertEquals(PHOTOBG, b.getPixel(25, 445));
		assertEquals(0xFF11AA11, b.getPixel(35, 455));
		assertTrue(engine.onSingleTapConfirmed(35, 455));
		// The next photo loads asynchronously, so the pixel is polled.
		assertEquals(0xFFAA1111, waitFor(35, 455, 0xFFAA1111));
	}

	@Test
	public void photoFadesToEachTappedPhotoInTurn() throws Exception {
		// the first photo can't be read, so none is shown before the taps
		Gallery.paths = new String[] { "/none.png", photo(0xFF00FF00), photo(0xFF0000FF) };
		Robolectric.setupContentProvider(Gallery.class, "media");
		open("gadgets");
		OSLWEngine.OSLW_PHOTO_TRANSITION = 1; // fade
		long t0 = System.currentTimeMillis();
		engine.onSingleTapConfirmed(35, 455);
		engine.onSingleTapConfirmed(35, 455);
		boolean green = false;
		int c = 0;
		// Up to 150 draws 50 ms apart (7.5 s) until blue passes 0xE0, noting along the way whether
		// green passed 0xE0.
		for (int i = 0; i < 150 && (c & 0xFF) < 0xE0; i++) {
			c = TestLwp.draw(engine).getPixel(35, 455);
			green |= (c >> 8 & 0xFF) > 0xE0;
			Thread.sleep(50);
		}
		assertTrue((c & 0xFF) > 0xE0);
		// the green photo shows, and the blue one's fade starts when its 2.5 s are over
		assertTrue(green && System.currentTimeMillis() - t0 > 2500);
	}

	@Test
	public void openReportsEachErrorWithItsMessage() throws Exception {
		// Initialised with no sample installed, so opening fails with OSLW_ERR_NO_DEFAULT.
		OSLWEngine.initOSLW(ctx);
		assertEquals(OSLWEngine.OSLW_ERR_NO_DEFAULT, engine.open("clocks.lwp"));
		assertEquals(ctx.getString(R.string.errnodefault),
				engine.getErrorMessage(OSLWEngine.OSLW_ERR_NO_DEFAULT));

		TestLwp.install(ctx, "clocks");
		// With a sample present the default check passes, and a name with no file gives
		// OSLW_ERR_LWP_FILE.
		assertEquals(OSLWEngine.OSLW_ERR_LWP_FILE, engine.open("missing.lwp"));
		assertEquals(ctx.getString(R.string.errlwpfile),
				engine.getErrorMessage(OSLWEngine.OSLW_ERR_LWP_FILE));

		File broken = new File(ctx.getCacheDir(), "broken");
		broken.mkdirs();
		// Unclosed tags make the packed file's XML unparsable, which gives OSLW_ERR_LWP_XML.
		OSLWUtil.writeLineToFile(broken + "/oslw.xml", "<oslw><screen w=\"960\" h=\"800\"><background>");
		LwpPacker.pack(broken, new File(OSLWEngine.OSLW_PATH_LWP, "broken.lwp"));
		assertEquals(OSLWEngine.OSLW_ERR_LWP_XML, engine.open("broken.lwp"));
		assertEquals(ctx.getString(R.string.errlwpxml),
				engine.getErrorMessage(OSLWEngine.OSLW_ERR_LWP_XML));
	}

	// rules the drawing rests on

	@Test
	public void analogueClockCentreIsScaledOnceWithTheSkin() throws Exception {
		TestLwp.install(ctx, "clocks");
		OSLWEngine.OSLW_DEVICE_WIDTH = 960; // a 960x1600 device scales the 960x800 skin by 2
		OSLWEngine.OSLW_DEVICE_HEIGHT = 1600;
		assertEquals(0, engine.open("clocks.lwp"));
		// The centre 120,120 and the hand lengths double once; scaling the centre twice would put
		// it at 480,480.
		assertHands(TestLwp.draw(engine), 240, 240, 2);
	}

	@Test
	public void zoomScalesComponentsAndTheClockCentreTogether() throws Exception {
		open("clocks");
		engine.setEditMode(true);
		for (int i = 2; i < 6; i++) { // hide the screenlets the zoomed clock would lie under
			engine.setFocus(i);
			engine.setDelete(true);
		}
		engine.setFocus(1);
		// Resizing to 1.5 and then 2 ends at scale 2, not 3: the checks expect doubled hands about
		// 220,220 and the dial reaching 415,415.
		engine.resize(1.5f);
		engine.resize(2f);
		engine.setEditMode(false);
		Bitmap b = TestLwp.draw(engine);
		assertEquals(DIAL, b.getPixel(415, 415));
		assertHands(b, 220, 220, 2);
	}

	@Test
	public void flyStepsMoveTurnAndBlink() throws Exception {
		open("actors");
		engine.setEditMode(true);
		engine.setFocus(1);
		// The animator's alpha change of 255 makes it blink, and the actor moves at horizontal
		// speed 30 while turning by 7.
		engine.setAlphaChange(255);
		engine.setFocus(2);
		engine.setSpeedH(30);
		engine.setRotate(7);
		engine.setEditMode(false);
		// The actor's idle grey at 350,110, far right of its start, shows it has flown.
		assertEquals(IDLE, waitFor(350, 110, IDLE));
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 20; i++) {
			seen.add(TestLwp.draw(engine).getPixel(40, 40));
			Thread.sleep(50);
		}
		// Blinking shows as both the wallpaper and an animator frame being seen at 40,40.
		assertTrue(seen.contains(WALL) && (seen.contains(A1) || seen.contains(A2)));
		engine.setEditMode(true);
		// Back in edit mode, the actor's angle has moved off 0 from the turning.
		assertTrue(engine.getAngle() != 0);
	}
}
