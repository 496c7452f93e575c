/*
 * Runs the app's two-tab main screen. On create it either hands off to a prompt activity in
 * standalone mode, or builds the tabs, picks the starting tab, stores the display size in
 * OSLWEngine, and sets static-only mode when no live wallpaper chooser exists. The instance is
 * kept in a static field so other code can reach it through getInstance to switch tabs or call
 * showAlert. showAlert packs its arguments into a Bundle for the handler, which builds the dialog
 * and passes button action strings to OSLWBroadcast. The static quit flag makes onResume finish
 * the activity.
 */
package com.belranex.lwp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TabHost;

import com.imadpush.ad.poster.AppPosterManager;

public class OSLWTabs extends TabActivity {
	private TabHost tabHost;

	private static final int DLG_QUIT = 1;

	private static final int MENU_SEARCH = 1;
	private static final int MENU_HELP = 2;
	private static final int MENU_TUTORIAL = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_SETTING = 5;
	private static final int MENU_FAKE = 9;

	/**
	 * Assigned only on the non-standalone path of onCreate, so it stays null if only the
	 * standalone path has run.
	 */
	private static OSLWTabs current;
	/**
	 * onCreate resets this to false; once it is set, the next onResume finishes this activity.
	 */
	public static boolean quit;
	public static int fakeId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tracker starts before the standalone check, so it also runs when this activity
		// finishes at once.
		OSLWTracker.startTracker(this);

		// initOSLW must run first because OSLW_STANDALONE is read right after it.
		OSLWEngine.initOSLW(this);
		if (OSLWEngine.OSLW_STANDALONE) {
			Intent promptIntent = new Intent(this, OSLWPrompt.class);
			this.startActivity(promptIntent);
			// Finishing after launching the prompt keeps this activity off the back stack beneath
			// it.
			finish();
		} else {
			quit = false;
			OSLWService svc = OSLWService.getInstance();
			// Any existing service instance is force-closed before the tabs are built.
			if (svc != null)
				svc.forceClose();

			// Published before the tabs exist, so the handler's dialogs and other classes can
			// reach this activity through getInstance.
			current = this;
			Resources res = getResources(); // Resource object to get
			// Drawables
			tabHost = getTabHost(); // The activity TabHost
			TabHost.TabSpec spec; // Reusable TabSpec for each tab
			Intent intent; // Reusable Intent for each tab

			// Create an Intent to launch an Activity for the tab (to be reused)
			intent = new Intent().setClass(this, OSLWMyStore.class);

			// Initialize a TabSpec for each tab and add it to the TabHost
			spec = tabHost
					.newTabSpec("0")
					.setIndicator(getString(R.string.tapmanage),
							res.getDrawable(R.drawable.ic_tab_mystore))
					.setContent(intent);
			// setCurrentTab takes indexes in the order of addTab, so index 0 is the OSLWMyStore
			// tab and 1 is the OSLWPubStore tab.
			tabHost.addTab(spec);

			// Do the same for the other tabs
			intent = new Intent().setClass(this, OSLWPubStore.class);
			spec = tabHost
					.newTabSpec("1")
					.setIndicator(getString(R.string.tapdownload),
							res.getDrawable(R.drawable.ic_tab_download))
					.setContent(intent);
			tabHost.addTab(spec);

			// Without storage the first tab always opens; with storage, a fresh install opens the
			// download tab and shows the welcome alert, otherwise the first tab opens.
			if (!OSLWUtil.hasStorage(false)) {
				tabHost.setCurrentTab(0);
			} else {
				if (OSLWUtil.isFreshInstalled()) {
					tabHost.setCurrentTab(1);
					OSLWUtil.showAlert(this, getString(R.string.ownskin),
							R.drawable.about, getString(R.string.fresh));
				} else {
					tabHost.setCurrentTab(0);
				}
			}

			WindowManager w = (WindowManager) getSystemService(
					Context.WINDOW_SERVICE);
			Display d = w.getDefaultDisplay();
			// OSLWWatch later sends these sizes as the dw and dh preview parameters.
			OSLWEngine.OSLW_DEVICE_WIDTH = d.getWidth();
			OSLWEngine.OSLW_DEVICE_HEIGHT = d.getHeight();
			// The argument is one day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
			OSLWUtil.clearCache(1000 * 60 * 60 * 24);

			// check whether live wallpapers are supported
			boolean hasLW = OSLWUtil.isIntentExists(this, WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
			// Static-only mode is set only when the chooser intent is missing and no service
			// instance exists; in every other case it is cleared.
			if(!hasLW && OSLWService.getInstance()==null){
				OSLWEngine.OSLW_STATIC_ONLY = true;

				// The dialog is not cancelable, so the back key cannot dismiss it; only the OK
				// button closes it.
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false).create();
				alertDialog.setMessage(getString(R.string.nolwpsupport));
				alertDialog.setTitle(getString(R.string.app_name));
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.setButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
					}
				});
				alertDialog.show();
			}else{
				OSLWEngine.OSLW_STATIC_ONLY = false;
			}
		}

		// Runs on both paths, including standalone mode where finish has already been requested.
		new AppPosterManager(this, true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (quit) {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a running wallpaper still reports through the tracker
		if (OSLWService.getInstance() == null)
			OSLWTracker.stopTracker();
	}

	/**
	 * Returns null until a non-standalone onCreate has run.
	 */
	public static OSLWTabs getInstance() {
		return current;
	}

	/**
	 * tabid is a tab index: 0 for OSLWMyStore, 1 for OSLWPubStore.
	 */
	public void setCurrentTab(final int tabid) {
		tabHost.setCurrentTab(tabid);
	}

	public Handler getHandler() {
		return handler;
	}

	// create dialogs
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dlg = null;
		switch (id) {
		// DLG_QUIT is the only id that yields a dialog; every other id returns null.
		case DLG_QUIT:
			dlg = new AlertDialog.Builder(OSLWTabs.this)
			.setIcon(R.drawable.warning).setTitle(R.string.quit)
			.setMessage(R.string.quitmsg)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						int whichButton) {
					ActivityManager actvityManager = (ActivityManager) OSLWTabs.this.getSystemService(ACTIVITY_SERVICE);
					// OK asks ActivityManager to restart this app's own package; Cancel only
					// dismisses the dialog.
					actvityManager.restartPackage(getApplicationContext().getPackageName() );
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
						final int whichButton) {
				}
			}).create();
			break;
		}

		return dlg;
	}

	final static public int MSG_OK_CANCEL_DIALOG = 1003;

	/**
	 * Created in a field initializer with no looper argument, so it handles messages on the thread
	 * that constructs the activity.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages are sorted by the "type" key; any type other than MSG_OK_CANCEL_DIALOG is
			// ignored.
			final int type = msg.getData().getInt("type");
			switch (type) {
			case MSG_OK_CANCEL_DIALOG: {
				final String txt = msg.getData().getString("txt");
				final String okname = msg.getData().getString("ok");
				final String cancelname = msg.getData().getString("cancel");
				final String okaction = msg.getData().getString("oaction");
				final String cancelaction = msg.getData().getString("caction");
				AlertDialog.Builder dlgb = new AlertDialog.Builder(
						OSLWTabs.getInstance())
				.setCancelable(false);
				// A null label leaves that button out; a label with a null action only dismisses
				// the dialog when tapped.
				if (okname != null) {
					dlgb = dlgb.setPositiveButton(okname,
							new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							if (okaction != null)
								OSLWBroadcast.startButtonAction(
										OSLWTabs.getInstance(), okaction);
						}
					});
				}
				if (cancelname != null) {
					dlgb = dlgb.setNegativeButton(cancelname,
							new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							if (cancelaction != null)
								OSLWBroadcast.startButtonAction(
										OSLWTabs.getInstance(),
										cancelaction);
						}
					});
				}

				AlertDialog alertDialog = dlgb.create();

				// a message of the form "*title*text" carries its own title
				String title = OSLWTabs.this.getString(R.string.ownskin);
				String message = txt;
				// For "*Hello*World", indexOf('*', 1) is 6, so the title is "Hello" and the
				// message is "World". For "**x", i is 1, so the text is kept whole and the default
				// title is used.
				if (message.startsWith("*")) {
					int i = message.indexOf('*', 1);
					if (i > 1) {
						title = message.substring(1, i);
						message = message.substring(i + 1);
					}
				}
				alertDialog.setMessage(message);
				alertDialog.setTitle(title);
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
			}
			break;
			}

		}
	};

	/**
	 * Any thread can call this; sendMessage queues the request so the handler builds the dialog on
	 * its own thread. A null label or action passes through and drops that button or action.
	 */
	public void showAlert(final String txt, final String ok, final String oaction,
			final String cancel, final String caction) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("type", MSG_OK_CANCEL_DIALOG);
		data.putString("txt", txt);
		data.putString("ok", ok);
		data.putString("oaction", oaction);
		data.putString("cancel", cancel);
		data.putString("caction", caction);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
