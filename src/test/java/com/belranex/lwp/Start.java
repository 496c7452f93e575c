package com.belranex.lwp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.belranex.lwp.stub.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost.ShadowTabSpec;
import org.robolectric.shadow.api.Shadow;

/**
 * The start, not a test: does the host's part (SD card mounted, the store stand-in up), launches
 * OSLWTabs as the launcher does, starts its Download tab and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StoreServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		OSLWTabs tabs = Robolectric.buildActivity(OSLWTabs.class).setup().get();
		OSLWPubStore download = Robolectric.buildActivity(OSLWPubStore.class).setup().get();
		// At least 5 rounds (500 ms) so the fetch can start, then until it ends, at most 150
		// rounds (15 s).
		for (int i = 0; i < 150 && (i < 5 || download.getCurrentAdapter().isFetching()); i++) {
			Thread.sleep(100);
			// Fetch results posted to the main looper are applied here.
			shadowOf(Looper.getMainLooper()).idle();
		}

		System.out.println("Title: " + tabs.getTitle());
		// The host's TabHost keeps the specs, not their views: the label is read off each spec.
		for (String tag : new String[] { "0", "1" }) {
			TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(tag);
			System.out.println("Tab " + tag + ": " + Shadow.<ShadowTabSpec>extract(spec).getIndicatorLabel()
					+ (spec == shadowOf(tabs.getTabHost()).getCurrentTabSpec() ? " (open)" : ""));
		}
		// Only alert dialogs still showing are printed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) d).getTitle() + ": "
						+ shadowOf((AlertDialog) d).getMessage());
			}
		}
		System.out.println("Download: " + download.getTitle());
		OSLWStoreAdapter wallpapers = download.getCurrentAdapter();
		for (int i = 0; i < wallpapers.getCount(); i++) {
			System.out.println("  " + wallpapers.getItem(i).getName() + " by " + wallpapers.getItem(i).getOwner());
		}
		StoreServer.stop();
	}
}
