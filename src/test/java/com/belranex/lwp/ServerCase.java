package com.belranex.lwp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.belranex.lwp.stub.StoreServer;


import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The store stand-in running and the tabs screen open, as the app starts; helpers to drive its screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ServerCase {

	protected StoreServer server;
	protected OSLWTabs tabs;

	@Before
	public void startStore() throws Exception {
		// Storage has to read as mounted before the tabs screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Started before the tabs screen, so requests made at start-up reach it.
		server = StoreServer.start();
		tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
	}

	@After
	public void stopStore() {
		StoreServer.stop();
	}

	/** Runs the main looper until done holds, for at most 15 seconds. */
	protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// nanoTime is monotonic, so clock changes don't shorten or stretch the 15 s. The looper
		// idles before every check and 10 ms pass between checks.
		for (long end = System.nanoTime() + 15_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			idle();
			if (done.getAsBoolean())
				return;
		}
		fail("timed out waiting for " + what);
	}

	protected String str(int id) {
		return tabs.getString(id);
	}

	protected static String message(Dialog d) {
		// null for dialogs other than AlertDialog.
		CharSequence m = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
		return m == null ? null : m.toString();
	}

	/** The last shown dialog still showing whose message starts with text, or null. */
	protected static AlertDialog showing(String text) {
		List<Dialog> all = ShadowDialog.getShownDialogs();
		// Newest first; dismissed dialogs are skipped. A prefix match also finds messages with
		// text added after it.
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).isShowing() && message(all.get(i)) != null && message(all.get(i)).startsWith(text))
				return (AlertDialog) all.get(i);
		return null;
	}

	protected static int shownCount(String text) {
		int n = 0;
		// Exact match, counting every dialog ever shown with that message, dismissed or not.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (text.equals(message(d)))
				n++;
		return n;
	}

	protected static AlertDialog waitDialog(String text) throws InterruptedException {
		waitFor("dialog " + text, () -> showing(text) != null);
		return showing(text);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles so handlers posted by the click run before the caller checks.
		idle();
	}

	protected static void click(View v) {
		v.performClick();
		idle();
	}

	protected static void ok(AlertDialog d) {
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the list screen of the Download tab, or the result list of a search, and waits for its first page. */
	protected OSLWPubStore openStore(String query) throws InterruptedException {
		Intent i = new Intent(tabs, OSLWPubStore.class);
		// null opens the plain list; otherwise a search for the query.
		if (query != null)
			i.setAction(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, query);
		OSLWPubStore store = Robolectric.buildActivity(OSLWPubStore.class, i).setup().get();
		waitList(store);
		return store;
	}

	protected static void waitList(OSLWPubStore store) throws InterruptedException {
		waitFor("list", () -> !store.getCurrentAdapter().isFetching());
	}

	protected static String keys(OSLWStoreAdapter a) {
		StringBuilder b = new StringBuilder();
		// Keys in list order separated by spaces; an empty list gives "".
		for (int i = 0; i < a.getCount(); i++)
			b.append(i == 0 ? "" : " ").append(a.getItem(i).getKey());
		return b.toString();
	}

	/** Opens the detail screen of a wallpaper and waits for its fields. */
	protected OSLWDetail openDetail(Intent i) throws InterruptedException {
		OSLWDetail d = Robolectric.buildActivity(OSLWDetail.class, i).setup().get();
		// Both the visible detail and the install button must be ready; either can come first.
		waitFor("detail", () -> d.findViewById(R.id.detail).getVisibility() == View.VISIBLE && d.butinstall != null);
		return d;
	}

	protected OSLWDetail openDetail(String key) throws InterruptedException {
		return openDetail(new Intent(tabs, OSLWDetail.class).putExtra("lwp", key));
	}

	/** Installs a wallpaper through its detail screen's Install button and waits for the saved list entry. */
	protected OSLWDetail install(String key) throws InterruptedException {
		OSLWDetail d = openDetail(key);
		click(d.findViewById(R.id.lwpinstall));
		// Waits for both the installed wallpaper and the shown open/delete button, so the screen
		// has caught up with the install.
		waitFor("install of " + key, () -> OSLWUtil.isInstalled(key) && d.butopendelete.getVisibility() == View.VISIBLE);
		return d;
	}
}
