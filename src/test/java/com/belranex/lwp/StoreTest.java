package com.belranex.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belranex.lwp.stub.StoreServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The Download tab, the detail screen and installing, against the store stand-in. */
public class StoreTest extends ServerCase {

	/**
	 * The text the store's broadcast dialog carries when the Download tab first opens, under the
	 * title "Welcome".
	 */
	private static final String WELCOME = "New wallpapers arrive every week.";

	/**
	 * Hands the context-menu handler a fake item with this id, as if an order or category had been
	 * picked, then waits for the refetched list before returning.
	 */
	private static void select(OSLWPubStore store, int id) throws InterruptedException {
		store.onContextItemSelected(new RoboMenuItem(id));
		waitList(store);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Yields null while the ImageView holds no drawable or one that is not a BitmapDrawable, so
	 * waitFor conditions can poll it without a cast failure.
	 */
	private static BitmapDrawable image(View root, int id) {
		return ((ImageView) root.findViewById(id)).getDrawable() instanceof BitmapDrawable
				? (BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable() : null;
	}

	// ---- Download

	@Test
	public void featuredListFillsRowsWithImages() throws Exception {
		OSLWPubStore store = openStore(null);
		OSLWStoreAdapter a = store.getCurrentAdapter();
		assertEquals(6, a.getTotalServerItem());
		assertEquals("k1001 k1002 k1003 k1004 k1005 k1012", keys(a));
		ListView lv = store.getListView();
		// The identity check (==) proves the row at child index 1 shows the very bitmap the
		// adapter holds for item 0, not just any image.
		waitFor("first row image", () -> a.getItem(0).getBmp(null) != null && lv.getChildCount() > 1
				&& image(lv.getChildAt(1), R.id.lwppreview) != null
				&& image(lv.getChildAt(1), R.id.lwppreview).getBitmap() == a.getItem(0).getBmp(null));
		View row = lv.getChildAt(1);
		assertEquals("Night Clock", text(row, R.id.lwpname));
		assertEquals("alice", text(row, R.id.lwpowner));
		// The use count is printed with a thousands separator, then the "used" string.
		assertEquals("5,400 " + str(R.string.used), text(row, R.id.lwpviewed));
		assertEquals(240, a.getItem(0).getBmp(null).getWidth());
	}

	@Test
	public void previewsDroppedFromAFullQueueLoadWhenTheirRowsShowAgain() throws Exception {
		OSLWPubStore store = openStore(null);
		// A separate adapter, not the store's, so its 25 rows are under the test's control; image
		// URLs cycle through 12 keys, e.g. row 13 gets k1002 since 1001 + 13 % 12 = 1002.
		OSLWStoreAdapter a = new OSLWStoreAdapter(store, R.layout.row, false);
		for (int i = 0; i < 25; i++)
			a.add(new OSLWStoreItem("r" + i, "Row " + i, "", "", 0, 0, 0, 0,
					"http://www.wallpaperhub.example/img/p/k" + (1001 + i % 12) + ".png", false, false, false));
		// Reflection reaches the private queue object so the test can hold its lock.
		Field queue = OSLWStoreAdapter.class.getDeclaredField("imageQueue");
		queue.setAccessible(true);
		// the loader falls behind while 25 rows ask: the oldest requests are dropped
		synchronized (queue.get(a)) {
			for (int i = 0; i < 25; i++)
				a.getView(i, null, store.getListView());
		}
		// Each pass calls getView again for every row still without a bitmap, since a dropped
		// request returns only when its row is shown again; the wait ends when all 25 rows have
		// bitmaps.
		waitFor("every preview", () -> {
			boolean all = true;
			for (int i = 0; i < 25; i++)
				if (a.getItem(i).getBmp(null) == null) {
					a.getView(i, null, store.getListView());
					all = false;
				}
			return all;
		});
	}

	@Test
	public void orderAndCategoryMenusRefetch() throws Exception {
		OSLWPubStore store = openStore(null);
		// The all-time order reports 12 items in total, against 6 for the featured list.
		select(store, OSLWPubStore.LISTBY_ALLTIME);
		assertEquals(12, store.getCurrentAdapter().getTotalServerItem());
		assertTrue(keys(store.getCurrentAdapter()).startsWith("k1008 k1004 k1001"));
		// Category menu ids are LISTBY_CATEGORY plus an offset; offset 2 picks the one the comment
		// names.
		select(store, OSLWPubStore.LISTBY_CATEGORY + 2); // Animals
		assertEquals("k1008 k1002", keys(store.getCurrentAdapter()));
		// Changing the order keeps the category filter: the same two keys come back reversed, and
		// LISTBY_NEWPOP narrows them to one.
		select(store, OSLWPubStore.LISTBY_JUSTIN); // the category stays
		assertEquals("k1002 k1008", keys(store.getCurrentAdapter()));
		select(store, OSLWPubStore.LISTBY_NEWPOP);
		assertEquals("k1002", keys(store.getCurrentAdapter()));
	}

	@Test
	public void featuredIgnoresTheCategory() throws Exception {
		OSLWPubStore store = openStore(null);
		// On the featured list the category button is disabled, and a category chosen through the
		// menu anyway leaves the total at 6.
		assertFalse(store.findViewById(R.id.listcatbut).isEnabled());
		select(store, OSLWPubStore.LISTBY_CATEGORY + 2);
		assertEquals(6, store.getCurrentAdapter().getTotalServerItem());
	}

	@Test
	public void keywordAndCreatorSearchesOpenResultLists() throws Exception {
		// A keyword opens a result list in which the order button is gone.
		OSLWPubStore found = openStore("clock");
		assertEquals("k1004 k1001 k1010", keys(found.getCurrentAdapter()));
		assertEquals(View.GONE, found.findViewById(R.id.listbybut).getVisibility());
		// a keyword of two words travels encoded
		assertEquals("k1001", keys(openStore("night clock").getCurrentAdapter()));

		OSLWDetail d = openDetail("k1003");
		// The owner link starts a new store activity and finishes the detail; that intent is then
		// launched to check the owner's list and its title.
		click(d.findViewById(R.id.lwpfromowner));
		Intent i = shadowOf(d).getNextStartedActivity();
		assertTrue(d.isFinishing());
		OSLWPubStore owner = Robolectric.buildActivity(OSLWPubStore.class, i).setup().get();
		waitList(owner);
		assertEquals("k1003 k1008 k1009", keys(owner.getCurrentAdapter()));
		assertEquals(str(R.string.resultfor) + " \"carol\"", owner.getTitle().toString());
	}

	@Test
	public void scrollingToTheEndFetchesTheNextPageUpToTheTotal() throws Exception {
		OSLWPubStore store = openStore(null);
		// The all-time list loads 8 of its 12 items first.
		select(store, OSLWPubStore.LISTBY_ALLTIME);
		OSLWStoreAdapter a = store.getCurrentAdapter();
		assertEquals(8, a.getCount());
		ListView lv = store.getListView();
		// Selecting the last row puts the end of the list in sight; the idle scroll state then
		// fetches the remaining 4, giving 12.
		lv.setSelection(lv.getCount() - 1);
		idle();
		store.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		waitList(store);
		assertEquals(12, a.getCount());
		assertTrue(keys(a).endsWith("k1006 k1009 k1010"));
		// the whole list loaded: the end fetches no more
		lv.setSelection(lv.getCount() - 1);
		idle();
		store.onScrollStateChanged(lv, OnScrollListener.SCROLL_STATE_IDLE);
		assertFalse(a.isFetching());
	}

	@Test
	public void emptyListShowsItsText() throws Exception {
		// A keyword with no match hides the list and shows the empty text in its place.
		OSLWPubStore store = openStore("nothing like this");
		assertEquals(View.GONE, store.getListView().getVisibility());
		TextView empty = store.findViewById(R.id.emptylist);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(str(R.string.emptylist), empty.getText().toString());
	}

	@Test
	public void serverDownShowsErrorAndRetryFetchesAgain() throws Exception {
		StoreServer.stop();
		OSLWPubStore store = openStore(null);
		AlertDialog err = waitDialog(str(R.string.weberr));
		assertEquals(0, store.getCurrentAdapter().getCount());
		server = StoreServer.start();
		ok(err);
		waitList(store);
		assertEquals(6, store.getCurrentAdapter().getCount());
	}

	@Test
	public void broadcastShowsOnceOrEveryTimeWhenRepeating() throws Exception {
		OSLWPubStore store = openStore(null);
		// After OK, neither a new order nor a second openStore shows the same broadcast again, so
		// it counts once.
		AlertDialog d = waitDialog(WELCOME);
		assertEquals("Welcome", shadowOf(d).getTitle().toString());
		ok(d);
		select(store, OSLWPubStore.LISTBY_ALLTIME);
		openStore(null);
		assertEquals(1, shownCount(WELCOME));

		String again = "Maintenance tonight.";
		// With this broadcast set, both later selections show it, so its count reaches 2.
		server.setBroadcast("broadcast|4|1|1|" + again + "|OK|Later");
		select(store, OSLWPubStore.LISTBY_JUSTIN);
		ok(waitDialog(again));
		select(store, OSLWPubStore.LISTBY_FEATURE);
		waitDialog(again);
		assertEquals(2, shownCount(again));
	}

	// ---- Detail

	@Test
	public void detailShowsFieldsAndImagesOfTheClickedRow() throws Exception {
		OSLWPubStore store = openStore(null);
		ListView lv = store.getListView();
		// Item positions count the header views, so adding 2 clicks the third item, whose key is
		// k1003.
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount() + 2);
		Intent i = shadowOf(store).getNextStartedActivity();
		assertEquals("k1003", i.getStringExtra("lwp"));
		OSLWDetail d = openDetail(i);
		View root = d.getWindow().getDecorView();
		assertEquals("Gauge Panel", d.getTitle().toString());
		assertEquals("Gauge Panel", text(root, R.id.lwpname));
		assertEquals("carol", text(root, R.id.lwpowner));
		assertEquals("2,700", text(root, R.id.lwpused));
		assertEquals("40", text(root, R.id.lwpratecount));
		assertEquals("6", text(root, R.id.lwpslcount));
		assertTrue(text(root, R.id.lwpdesc).startsWith("Battery, compass"));
		// This item has no sound but does react to touch, so only the touch indicator shows.
		assertEquals(View.GONE, d.findViewById(R.id.lwpsound).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.lwptouch).getVisibility());
		assertEquals(View.VISIBLE, d.butinstall.getVisibility());
		// Polls until the preview holds a bitmap 240 pixels wide, the same width the list rows
		// get.
		waitFor("images", () -> image(root, R.id.lwppreview) != null && image(root, R.id.lwppreview).getBitmap().getWidth() == 240);
		// a screen under 800 pixels gets the small avatar
		waitFor("avatar", () -> image(root, R.id.avatar) != null && image(root, R.id.avatar).getBitmap().getWidth() == 48);
	}

	@Test
	public void commentsTabPagesCommentsOrSaysNone() throws Exception {
		OSLWDetail d = openDetail("k1001");
		click(d.findViewById(R.id.lwpcomment));
		ListView cv = d.findViewById(R.id.commentview);
		// The list adapter wraps the comment adapter with its headers, so the wrapped one is
		// unwrapped to read counts.
		OSLWCommentAdapter c = (OSLWCommentAdapter) ((HeaderViewListAdapter) cv.getAdapter()).getWrappedAdapter();
		waitFor("first page", () -> c.getCount() >= 5);
		assertEquals(View.VISIBLE, cv.getVisibility());
		// the end of the list in sight fetches the next page
		d.onScrollStateChanged(cv, OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("second page", () -> c.getCount() == 6);
		assertEquals("alice", c.getItem(0).getUsername());
		assertEquals(4, c.getItem(0).getRate());
		assertEquals("bob", c.getItem(5).getUsername());
		assertEquals("Nice clock, easy to read.", c.getItem(5).getComment());

		// k1005 has no comments: the "no comment" view shows and the list stays hidden.
		OSLWDetail none = openDetail("k1005");
		click(none.findViewById(R.id.lwpcomment));
		waitFor("no comments", () -> none.findViewById(R.id.nocomment).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, none.findViewById(R.id.commentview).getVisibility());
	}

	@Test
	public void previewOpensTheWatchPage() throws Exception {
		OSLWDetail d = openDetail("k1001");
		click(d.findViewById(R.id.lwppreview));
		Intent i = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		Uri u = i.getData();
		assertEquals("www.wallpaperhub.example", u.getHost());
		assertEquals("/lwp_phone_watch.jsp", u.getPath());
		assertEquals("k1001", u.getQueryParameter("k"));
		assertEquals("960", u.getQueryParameter("ww"));
		try (InputStream in = OSLWUtil.httpGet(u.toString())) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<title>Night Clock</title>"));
		}
	}

	// ---- Install

	@Test
	public void installSavesTheWallpaperAndMyStoreListsIt() throws Exception {
		// The first install also becomes the default; the second, k1002, leaves the default
		// unchanged.
		install("k1001");
		assertEquals(str(R.string.saveok), ShadowToast.getTextOfLatestToast());
		// the download's progress ran to its end
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> str(R.string.installing).equals(message(d))));
		assertTrue(new File(OSLWEngine.OSLW_PATH_LWP, "k1001").isFile());
		// The ".p" file beside the package decodes as the 240-wide preview.
		assertEquals(240, BitmapFactory.decodeFile(OSLWEngine.OSLW_PATH_LWP + "/k1001.p").getWidth());
		assertTrue(new File(OSLWEngine.OSLW_PATH_LWP_MEM, "k1001/oslw.xml").isFile());
		assertEquals("Night Clock", OSLWUtil.getProperty(OSLWEngine.OSLW_FILE_LWP_LIST).getProperty("k1001"));
		assertEquals("k1001", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		install("k1002");
		assertEquals("k1001", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));

		OSLWMyStore my = Robolectric.buildActivity(OSLWMyStore.class).setup().get();
		OSLWStoreAdapter a = (OSLWStoreAdapter) my.getListAdapter();
		// My Store lists the later install first, and only the default row, k1001 at index 1,
		// shows its marker.
		assertEquals("k1002 k1001", keys(a));
		assertEquals("Busy Bugs", a.getItem(0).getName());
		assertEquals(View.GONE, a.getView(0, null, my.getListView()).findViewById(R.id.lwpdefault).getVisibility());
		assertEquals(View.VISIBLE, a.getView(1, null, my.getListView()).findViewById(R.id.lwpdefault).getVisibility());
	}

	/**
	 * Tops the list up from its current size to n entries; with n at or below that size it adds
	 * nothing, and fill(20) after 11 entries adds 9.
	 */
	private static void fill(int n) {
		new File(OSLWEngine.OSLW_HOME).mkdirs();
		for (int i = OSLWUtil.myStoreEntries(); i < n; i++)
			OSLWUtil.setProperty(OSLWEngine.OSLW_FILE_LWP_LIST, "x" + i, "Filler " + i);
	}

	@Test
	public void storeHoldsTenWallpapersOrTwentyWithAnAccount() throws Exception {
		// Ten entries without an account: the install is refused and a login prompt follows.
		fill(10);
		OSLWDetail d = openDetail("k1001");
		click(d.findViewById(R.id.lwpinstall));
		ok(waitDialog(str(R.string.hitstoremax2)));
		assertNotNull(showing(str(R.string.loginintro2)));
		assertFalse(OSLWUtil.isInstalled("k1001"));

		// With an account the install goes through to 11 entries; topping up to 20 then gives the
		// other limit message and refuses k1002.
		OSLWUtil.setUserInfo(tabs, "bob", "bobpass");
		install("k1001");
		assertEquals(11, OSLWUtil.myStoreEntries());

		fill(20);
		OSLWDetail full = openDetail("k1002");
		click(full.findViewById(R.id.lwpinstall));
		waitDialog(str(R.string.hitstoremax));
		assertFalse(OSLWUtil.isInstalled("k1002"));
	}

	@Test
	public void deleteNeedsAnotherWallpaperAndOpenMakesTheDefault() throws Exception {
		OSLWDetail first = install("k1001");
		// Deleting the only installed wallpaper, which is the default, is refused and it stays
		// installed.
		click(first.findViewById(R.id.lwpdelete));
		waitDialog(str(R.string.lwpinuse));
		assertTrue(OSLWUtil.isInstalled("k1001"));

		OSLWDetail second = install("k1002");
		// Open makes k1002 the default before the detail finishes.
		click(second.findViewById(R.id.lwpopen));
		assertEquals("k1002", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
		waitFor("open", second::isFinishing);

		// The delete removes both the package and its ".p" preview and shows the install button
		// again.
		click(second.findViewById(R.id.lwpdelete));
		ok(waitDialog(str(R.string.delete) + " Busy Bugs ?"));
		assertFalse(OSLWUtil.isInstalled("k1002"));
		assertFalse(new File(OSLWEngine.OSLW_PATH_LWP, "k1002").exists());
		assertFalse(new File(OSLWEngine.OSLW_PATH_LWP, "k1002.p").exists());
		assertEquals(View.VISIBLE, second.butinstall.getVisibility());
		// the deleted default hands over to the one left
		assertEquals("k1001", OSLWUtil.readLineFromFile(OSLWEngine.OSLW_FILE_DEFAULT_LWP));
	}

	// ---- Reports

	@Test
	public void installUninstallAndUsageReportsChangeTheStoreCounts() throws Exception {
		// Baselines are read first so only the change caused by this test is asserted.
		int installs = server.installs("k1002"), uninstalls = server.uninstalls("k1002");
		long seconds = server.useSeconds("k1001");
		install("k1001");
		OSLWDetail d = install("k1002");
		waitFor("install report", () -> server.installs("k1002") == installs + 1);
		click(d.findViewById(R.id.lwpdelete));
		ok(waitDialog(str(R.string.delete)));
		waitFor("uninstall report", () -> server.uninstalls("k1002") == uninstalls + 1);

		// A bare service without a surface; open() must return 0 here, and k1001, the default as
		// the first install, is what its usage report counts.
		ServiceController<OSLWService> svc = Robolectric.buildService(OSLWService.class).create();
		assertEquals(0, svc.get().getEngine().open());
		// 75 seconds of clock before the shutdown broadcast become 75 seconds more of use on the
		// server.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(75));
		tabs.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		waitFor("usage report", () -> server.usageReports("k1001") == 1);
		assertEquals(seconds + 75, server.useSeconds("k1001"));
		// Ends the service the test built, since the shared stopService cleanup of the other class
		// does not run here.
		svc.destroy();
	}
}
