/*
 * Drives the live-wallpaper editor activity through touches, buttons, sliders and menu items, then
 * checks the engine's focus and settings, the saved mod properties, and how a freshly opened
 * engine draws the result. Each test calls edit() first, which fills preview and engine; the other
 * helpers act on that activity, and save() reads back the mod file the editor writes.
 */
package com.belranex.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor on the "actors" sample: wallpaper (0, not selectable), animator (1) at 20,20 and the
 * actor (2) at 60,60 over it, each 100x100. Its surface draws nothing here; engine state and the
 * saved mod file are what is checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private OSLWPreview preview;
	private OSLWEngine engine;

	/**
	 * Installs the sample, starts the preview activity on it and gives its surface the test size;
	 * idling the main looper for 200 ms lets the engine open before the assertion.
	 */
	private void edit() throws Exception {
		String lwp = TestLwp.install(ctx, "actors");
		preview = Robolectric.buildActivity(OSLWPreview.class,
				new Intent(ctx, OSLWPreview.class).putExtra("lwp", lwp)).setup().get();
		engine = preview.getEngine();
		OSLWPreviewSurface surface = preview.findViewById(R.id.surface);
		surface.surfaceChanged(surface.getHolder(), 0, TestLwp.W, TestLwp.H);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(engine.isOpen());
	}

	private void touch(int action, int x, int y) {
		// Builds an event with zero down and event times and hands it straight to the surface's
		// onTouchEvent, so coordinates are surface pixels.
		preview.findViewById(R.id.surface).onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private void click(int id) {
		preview.findViewById(id).performClick();
	}

	private void slide(int id, int progress) {
		((SeekBar) preview.findViewById(id)).setProgress(progress);
	}

	private Properties save() {
		// Clicks menu item 4, then reads the properties of the sample's mod file under
		// OSLW_PATH_MOD as the editor wrote it.
		shadowOf(preview).clickMenuItem(4);
		return OSLWUtil.getProperty(OSLWEngine.OSLW_PATH_MOD + "/actors.lwp");
	}

	/** The wallpaper as a new engine opens and draws it, outside the editor. */
	private Bitmap reopened() {
		OSLWEngine next = new OSLWEngine(ctx);
		assertEquals(0, next.open("actors.lwp"));
		// Stopping the animation keeps the drawn frame fixed, so the pixel read is stable.
		next.stopAnimation();
		Bitmap b = TestLwp.draw(next);
		next.close();
		return b;
	}

	@Test
	public void touchSelectsTheFrontMostScreenletDragMovesItAndSaveKeepsIt() throws Exception {
		edit();
		// 100,100 lies inside both the animator (20..120) and the actor (60..160); the actor,
		// drawn over it, wins.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(2, engine.getFocus());
		// Dragging by 30,40 moves the actor to 90,100, so it now covers 90..190 by 100..200.
		touch(MotionEvent.ACTION_MOVE, 130, 140);
		touch(MotionEvent.ACTION_UP, 130, 140);
		// 185,195 is reached only by the moved actor, so the tap proves the move.
		tap(185, 195);
		assertEquals(2, engine.getFocus());
		tap(30, 30);
		assertEquals(1, engine.getFocus());
		// No screenlet covers 300,300 and the wallpaper can't be selected, so focus clears to -1.
		tap(300, 300);
		assertEquals(-1, engine.getFocus());
		save();
		// The reopened wallpaper draws the actor's idle grey where only the moved actor reaches,
		// so the save kept the move.
		assertEquals(0xFF808080, reopened().getPixel(185, 195));
	}

	@Test
	public void slidersChangeTheScreenletSaveKeepsItAndResetDeletesIt() throws Exception {
		edit();
		// 150,150 lies in the actor only, so the sliders below act on screenlet 2.
		tap(150, 150);
		slide(R.id.slidezoom, 75);
		slide(R.id.slidealpha, 128);
		slide(R.id.slideangle, 90);
		slide(R.id.sliderotate, 60);
		slide(R.id.slideanimationx, 70);
		slide(R.id.slideanimationy, 40);
		slide(R.id.slidealphachange, 30);
		// The asserted pairs give each slider's mapping: zoom 75 saves scale 1.5, rotate 60 saves
		// 10, horizontal 70 saves 20 and vertical 40 saves -10, while alpha, angle and alpha
		// change save their positions unchanged; the untouched animator keeps scale 1.0.
		Properties p = save();
		assertEquals("1.5", p.getProperty("sl.2.scale"));
		assertEquals("128", p.getProperty("sl.2.alpha"));
		assertEquals("90", p.getProperty("sl.2.a"));
		assertEquals("10", p.getProperty("sl.2.r"));
		assertEquals("20", p.getProperty("sl.2.sx"));
		assertEquals("-10", p.getProperty("sl.2.sy"));
		assertEquals("30", p.getProperty("sl.2.alphad"));
		assertEquals("1.0", p.getProperty("sl.1.scale"));

		// Opening the editor again loads the saved mod, and setFocus(2) makes the getters read the
		// actor's values.
		edit();
		engine.setFocus(2);
		assertEquals(1.5f, engine.getScale(), 0);
		assertEquals(128, engine.getAlpha());
		assertEquals(90, engine.getAngle());
		assertEquals(10, engine.getRotate());
		assertEquals(20, engine.getSpeedH());
		assertEquals(-10, engine.getSpeedV());
		assertEquals(30, engine.getAlphaChange());
		// Quitting through the DLG_QUIT item deletes the mod file, which resets the wallpaper to
		// the sample.
		shadowOf(preview).clickMenuItem(OSLWPreview.DLG_QUIT);
		assertFalse(new File(OSLWEngine.OSLW_PATH_MOD + "/actors.lwp").exists());
	}

	@Test
	public void screensArrowsPinAndHide() throws Exception {
		edit();
		shadowOf(preview).clickMenuItem(OSLWPreview.DLG_SCREEN);
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.screennum)).setProgress(2);
		Properties ini = OSLWUtil.getProperty(ctx.getFileStreamPath(OSLWPreview.INIFILE).getPath());
		assertEquals("4", ini.getProperty("virtualscreen"));

		tap(150, 150);
		// The actor is pinned before the scroll so it keeps its place while the other screenlets
		// move with the screen.
		click(R.id.set_pin);
		click(R.id.set_pinon);
		click(R.id.arrowright);
		assertEquals("2/4", ((TextView) preview.findViewById(R.id.screenidx)).getText().toString());
		// a screen on, the animator has moved off the left edge while the pinned actor stays
		tap(30, 30);
		assertEquals(-1, engine.getFocus());
		tap(150, 150);
		assertEquals(2, engine.getFocus());
		// Removing marks the actor deleted, saved as sl.2.d = 1, with its px still 60 because the
		// pin kept it in place.
		click(R.id.set_removeitem);
		Properties p = save();
		assertEquals("60", p.getProperty("sl.2.px"));
		assertEquals("1", p.getProperty("sl.2.d"));

		// With the actor removed, the reopened wallpaper shows its own colour at 150,150.
		assertEquals(0xFF102010, reopened().getPixel(150, 150));
	}
}
