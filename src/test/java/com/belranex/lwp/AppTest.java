/*
 * Checks the screens that need no account, run under Robolectric. It covers how the launcher picks
 * its first tab and the live or static mode, the My Store list and its empty case, settings that
 * write the engine's static fields and open the editor, the promo prompt, the watch page's preview
 * URL, and sign-up's field checks made before any request. install writes the same files a real
 * install leaves, so the screens read them as they would in use.
 */
package com.belranex.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher, My Store, settings, prompt, watch and the local checks of sign-up. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() {
		// OSLW_SOUND is static and the settings test changes it, so each test starts from 1.
		// Mounted storage lets the app's files be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OSLWEngine.OSLW_SOUND = 1;
	}

	/**
	 * Gathers the message of every AlertDialog shown so far, so a test can check that a message
	 * appeared whatever came after it.
	 */
	private static List<CharSequence> shownMessages() {
		List<CharSequence> messages = new ArrayList<CharSequence>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				messages.add(shadowOf((AlertDialog) d).getMessage());
			}
		}
		return messages;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Writes what an install leaves: the list entry and its preview. */
	private static void install(String key, String name) throws Exception {
		// Records key and name in the list file, copies the app icon as the key's ".p" preview,
		// and makes the wallpaper the default only when no default file exists yet, so the first
		// installed one stays the default.
		new File(OSLWEngine.OSLW_PATH_LWP).mkdirs();
		OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, key, name);
		Files.copy(Paths.get("src/main/res/drawable/icon.png"),
				Paths.get(OSLWEngine.OSLW_PATH_LWP, key + ".p"));
		if (!OSLWUtil.checkExists(OSLWEngine.OSLW_FILE_DEFAULT_LWP, false)) {
			OSLWUtil.setAsDefault(RuntimeEnvironment.getApplication(), key);
		}
	}

	@Test
	public void launcherOpensDownloadWithWelcomeAndFallsBackToStaticWallpapers() {
		// With no live wallpaper chooser on the device, the launcher opens on tab 1, sets
		// OSLW_STATIC_ONLY, and shows both the welcome and the no-live-wallpaper messages.
		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		TabHost host = tabs.getTabHost();

		assertNotNull(shadowOf(host).getSpecByTag("0"));
		assertNotNull(shadowOf(host).getSpecByTag("1"));
		assertEquals("1", shadowOf(host).getCurrentTabSpec().getTag());
		assertTrue(OSLWEngine.OSLW_STATIC_ONLY);
		assertTrue(shownMessages().contains(text(R.string.fresh)));
		assertTrue(shownMessages().contains(text(R.string.nolwpsupport)));
	}

	@Test
	public void launcherWithWallpaperChooserAndInstalledWallpaperStaysLiveOnMyStore() throws Exception {
		OSLWEngine.initOSLW(RuntimeEnvironment.getApplication());
		install("k1", "Alpha");
		// Registering an activity that answers the live wallpaper chooser intent makes the device
		// count as supporting live wallpapers.
		ComponentName chooser = new ComponentName("android", "Chooser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chooser, filter);

		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();

		assertFalse(OSLWEngine.OSLW_STATIC_ONLY);
		// With live support and an installed wallpaper, the launcher opens on tab 0 and shows no
		// messages.
		assertEquals("0", shadowOf(tabs.getTabHost()).getCurrentTabSpec().getTag());
		assertTrue(shownMessages().isEmpty());
	}

	@Test
	public void myStoreListsInstalledWallpapersTicksTheDefaultAndOpensDetail() throws Exception {
		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		// k2 is installed first and so becomes the default. The list shows Alpha first even though
		// it was installed second, and only the default row shows the tick.
		install("k2", "Beta");
		install("k1", "Alpha");
		OSLWMyStore store = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
		ListView list = store.getListView();

		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("Alpha", ((TextView) first.findViewById(R.id.lwpname)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.lwpdefault).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.lwpdefault).getVisibility());
		assertTrue(((ImageView) second.findViewById(R.id.lwppreview)).getDrawable() instanceof BitmapDrawable);
		assertTrue(tabs.getTitle().toString().endsWith(text(R.string.tapmanage)));

		// Clicking the second row starts the detail screen with that row's key.
		shadowOf(list).performItemClick(1);
		Intent started = shadowOf(store).getNextStartedActivity();
		assertEquals(OSLWDetail.class.getName(), started.getComponent().getClassName());
		assertEquals("k2", started.getStringExtra("lwp"));
	}

	@Test
	public void emptyMyStoreSendsTheUserToDownload() {
		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		// My Store is selected with nothing installed, and OK on the resulting alert switches to
		// tab 1.
		tabs.setCurrentTab(0);
		Robolectric.buildActivity(OSLWMyStore.class).setup();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.nolwp), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click queued before the tab is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", shadowOf(tabs.getTabHost()).getCurrentTabSpec().getTag());
	}

	@Test
	public void settingsSetTheEngineAndEditOpensTheDefaultWallpaper() throws Exception {
		OSLWEngine.initOSLW(RuntimeEnvironment.getApplication());
		install("k1", "Alpha");
		OSLWSettings settings = Robolectric.buildActivity(OSLWSettings.class).setup().get();
		SharedPreferences prefs = settings.getPreferenceManager().getSharedPreferences();

		assertNull(settings.findPreference("sound_main"));

		OSLWEngine.OSLW_OWN_BACKGROUND_IMG = "/sdcard/own.png";
		prefs.edit().putString("fps", "20").putString("step", "30").putString("landscape_mode", "1")
				.putBoolean("sound_touch", false).putBoolean("sound_shake", true)
				.putBoolean("lock_background", true).putBoolean("own_background", true).commit();
		// Committing the preferences updates the engine's static fields. Starting from OSLW_SOUND
		// 1, sound_touch off clears bit 1 to give 0, and sound_shake on sets bit 4 to give 4.
		assertEquals(20, OSLWEngine.OSLW_FPS);
		assertEquals(30, OSLWEngine.OSLW_ANIMATION_STEP);
		assertEquals(1, OSLWEngine.OSLW_LANDSCAPE_MODE);
		assertEquals(4, OSLWEngine.OSLW_SOUND);
		assertEquals(1, OSLWEngine.OSLW_LOCK_BACKGROUND);
		assertEquals(1, OSLWEngine.OSLW_OWN_BACKGROUND);

		Preference edit = settings.findPreference("oslwedit");
		// The edit preference opens the preview editor on the default wallpaper's key.
		assertTrue(edit.getOnPreferenceClickListener().onPreferenceClick(edit));
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(OSLWPreview.class.getName(), started.getComponent().getClassName());
		assertEquals("k1", started.getStringExtra("lwp"));
	}

	@Test
	public void promptOpensThePromoPageAndWatchLoadsThePreviewOfItsExtras() {
		OSLWPrompt prompt = Robolectric.buildActivity(OSLWPrompt.class).setup().get();
		prompt.findViewById(R.id.oslwlink).performClick();
		// The promo link carries this app's package as its fr parameter.
		assertEquals("http://www5.promo-site.example/lwp_phone_promo.jsp?fr=com.belranex.lwp",
				shadowOf(prompt).getNextStartedActivity().getDataString());
		prompt.findViewById(R.id.ok).performClick();
		assertTrue(prompt.isFinishing());

		// The watch URL is built from the encoded key (the space becomes %20), the ww and wh
		// extras, and the device size taken from these static fields.
		OSLWEngine.OSLW_DEVICE_WIDTH = 480;
		OSLWEngine.OSLW_DEVICE_HEIGHT = 800;
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OSLWWatch.class)
				.putExtra("k", "a b").putExtra("ww", "960").putExtra("wh", "800").putExtra("name", "Sky");
		OSLWWatch watch = Robolectric.buildActivity(OSLWWatch.class, i).setup().get();
		WebView web = (WebView) watch.findViewById(R.id.livepreview);
		assertEquals("https://www.skinmaker.example/lwp_phone_watch.jsp?k=a%20b&ww=960&wh=800&dw=480&dh=800",
				shadowOf(web).getLastLoadedUrl());
		assertEquals("Live Preview - Sky", watch.getTitle().toString());
	}

	private static CharSequence signUp(OSLWRegister reg, String user, String p1, String p2, String e1,
			String e2) throws Exception {
		((EditText) reg.findViewById(R.id.loginuser)).setText(user);
		((EditText) reg.findViewById(R.id.loginpswd)).setText(p1);
		((EditText) reg.findViewById(R.id.loginpswd2)).setText(p2);
		((EditText) reg.findViewById(R.id.email)).setText(e1);
		((EditText) reg.findViewById(R.id.email2)).setText(e2);
		// The answer is any newer alert that is not a progress dialog. Comparing with the alert
		// from before the click keeps the previous answer from matching.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		reg.findViewById(R.id.signup).performClick();
		ServerCase.waitFor("sign-up answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	@Test
	public void signUpChecksEachFieldBeforeAskingTheServer() throws Exception {
		OSLWRegister reg = Robolectric.buildActivity(OSLWRegister.class).setup().get();
		// Each case breaks one rule: a three-letter name where four passes, passwords that differ,
		// a three-letter password where four passes, emails that differ, and an empty email.
		assertEquals(text(R.string.signuperr1), signUp(reg, "abc", "pass", "pass", "a@b.c", "a@b.c"));
		assertEquals(text(R.string.signuperr2), signUp(reg, "abcd", "ab", "abc", "a@b.c", "a@b.c"));
		assertEquals(text(R.string.signuperr3), signUp(reg, "abcd", "abc", "abc", "a@b.c", "a@b.c"));
		assertEquals(text(R.string.signuperr4), signUp(reg, "abcd", "pass", "pass", "a@b.c", "x@b.c"));
		assertEquals(text(R.string.signuperr5), signUp(reg, "abcd", "pass", "pass", "", ""));
	}
}
