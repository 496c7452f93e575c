/*
 * Drives the account flows through the app's own screens. It covers login from the store's by-me
 * list and from a rating on the detail screen, each answer the server can give to a sign-up, and a
 * rating with a comment that is read back both from the server and from the comment list. Each
 * test fills dialog or activity fields and presses their buttons. Because the answers arrive
 * asynchronously, it then waits on conditions and checks the user info that OSLWUtil stores.
 */
package com.belranex.lwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, sign-up and ratings, against the store stand-in. */
public class AccountTest extends ServerCase {

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void type(Window w, int id, String s) {
		((EditText) w.findViewById(id)).setText(s);
	}

	/** Fills the login dialog that shows and presses OK. */
	private static void login(String user, String password) {
		AlertDialog d = latest();
		type(d.getWindow(), R.id.loginuser, user);
		type(d.getWindow(), R.id.loginpswd, password);
		ok(d);
	}

	private void waitRefusal() throws InterruptedException {
		// A refusal counts only when the error toast shows and the latest dialog is still a login
		// dialog holding the user field, so the next login call can fill that dialog again.
		waitFor("login refused", () -> str(R.string.loginerr).equals(ShadowToast.getTextOfLatestToast())
				&& latest().isShowing() && latest().findViewById(R.id.loginuser) != null);
	}

	/** Rates as a touch on the detail screen's own rating bar does. */
	private static void rate(OSLWDetail d, float stars) {
		RatingBar r = d.findViewById(R.id.myrate);
		r.setRating(stars);
		// The listener is called with fromUser true, the flag a touch gives, so the screen takes
		// this as the user's own rating.
		r.getOnRatingBarChangeListener().onRatingChanged(r, stars, true);
	}

	@Test
	public void loginFromByMeListsMyWallpapers() throws Exception {
		OSLWPubStore store = openStore(null);
		store.onContextItemSelected(new RoboMenuItem(OSLWPubStore.LISTBY_BYME));
		// With no stored login, choosing the by-me list first shows an intro dialog, and OK on it
		// leads to the login dialog.
		ok(waitDialog(str(R.string.loginintro)));
		login("alice", "wrong");
		waitRefusal();
		// A refused login leaves no user info stored.
		assertNull(OSLWUtil.getUserInfo(store));
		login("alice", "alice123");
		waitFor("login", () -> OSLWUtil.getUserInfo(store) != null);
		waitList(store);
		// The list then holds exactly the wallpapers the server has for this user, in this order.
		assertEquals("k1001 k1004 k1007 k1011", keys(store.getCurrentAdapter()));
		assertArrayEquals(new String[] { "alice", "alice123" }, OSLWUtil.getUserInfo(store));
	}

	@Test
	public void loginFromARating() throws Exception {
		install("k1001");
		OSLWDetail d = openDetail("k1001");
		assertEquals(View.VISIBLE, d.findViewById(R.id.myreview).getVisibility());
		rate(d, 4);
		ok(waitDialog(str(R.string.loginintro2)));
		// Rating without a login asks for one and puts the bar back to zero, so no rating is kept
		// before login.
		assertEquals(0, ((RatingBar) d.findViewById(R.id.myrate)).getRating(), 0);
		login("bob", "nope");
		waitRefusal();
		login("bob", "bobpass");
		waitFor("login", () -> OSLWUtil.getUserInfo(d) != null);
		assertArrayEquals(new String[] { "bob", "bobpass" }, OSLWUtil.getUserInfo(d));
	}

	private String signUp(OSLWRegister reg, String name, String password2, String email, int year) throws InterruptedException {
		type(reg.getWindow(), R.id.loginuser, name);
		type(reg.getWindow(), R.id.loginpswd, "secret1");
		type(reg.getWindow(), R.id.loginpswd2, password2);
		type(reg.getWindow(), R.id.email, email);
		type(reg.getWindow(), R.id.email2, email);
		((DatePicker) reg.findViewById(R.id.pickdob)).updateDate(year, 0, 15);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		int before = shown.size();
		click(reg.findViewById(R.id.signup));
		// The answer is the newest shown dialog after the click that is not a progress dialog.
		// Counting from the size before the click keeps an earlier answer from matching.
		waitFor("sign-up answer", () -> shown.size() > before && !(shown.get(shown.size() - 1) instanceof ProgressDialog));
		AlertDialog answer = (AlertDialog) shown.get(shown.size() - 1);
		String m = message(answer);
		ok(answer);
		return m;
	}

	private static String field(OSLWRegister reg, int id) {
		return ((TextView) reg.findViewById(id)).getText().toString();
	}

	@Test
	public void signUpOverHttpsHandlesEachAnswer() throws Exception {
		OSLWRegister reg = Robolectric.buildActivity(OSLWRegister.class).setup().get();
		// checked on the phone, never sent
		assertEquals(str(R.string.signuperr2), signUp(reg, "newbie", "other", "newbie@mail.example", 1995));
		// A name the server reports as taken comes back with the taken message and an emptied name
		// field.
		assertEquals(str(R.string.nickuse2), signUp(reg, "alice", "secret1", "newbie@mail.example", 1995));
		assertEquals("", field(reg, R.id.loginuser));
		// For this name the server suggests a free one, which appears in the message and replaces
		// the name field.
		assertEquals(str(R.string.nickuse) + " admin1", signUp(reg, "admin", "secret1", "newbie@mail.example", 1995));
		assertEquals("admin1", field(reg, R.id.loginuser));
		// A malformed email is refused and its field is cleared.
		assertEquals(str(R.string.emailerr), signUp(reg, "newbie", "secret1", "newbie.mail.example", 1995));
		assertEquals("", field(reg, R.id.email));
		assertEquals(str(R.string.doberr), signUp(reg, "newbie", "secret1", "newbie@mail.example", 2020));
		// None of the refused tries stores user info or creates the user on the server.
		assertNull(OSLWUtil.getUserInfo(reg));
		assertFalse(server.hasUser("newbie"));

		// Only the fully valid form creates the user, stores the name and password, and finishes
		// the screen.
		assertEquals(str(R.string.signupgood), signUp(reg, "newbie", "secret1", "newbie@mail.example", 1995));
		assertTrue(server.hasUser("newbie"));
		assertArrayEquals(new String[] { "newbie", "secret1" }, OSLWUtil.getUserInfo(reg));
		assertTrue(reg.isFinishing());
	}

	private static String myRate(String key, String user) {
		// Reads this user's rating straight from the server's rating page, bypassing the screens.
		// String.valueOf gives "null" when the reply has no userrate.
		Object r = OSLWUtil.parseXML(OSLWUtil.httpGet("http://www.wallpaperhub.example/lwp_phone_getuserrate.jsp?k=" + key + "&u=" + user))
				.get("userrate");
		return String.valueOf(r);
	}

	private OSLWCommentAdapter comments(OSLWDetail d) throws InterruptedException {
		click(d.findViewById(R.id.lwpcomment));
		ListView cv = d.findViewById(R.id.commentview);
		waitFor("comments", () -> d.findViewById(R.id.nocomment).getVisibility() == View.VISIBLE || cv.getAdapter().getCount() > 1);
		// The list's adapter is a HeaderViewListAdapter whose count includes header and footer
		// views, so the wrapped adapter is returned to count the comments alone.
		return (OSLWCommentAdapter) ((HeaderViewListAdapter) cv.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void aRatingWithACommentShowsInTheListAndAsMyRating() throws Exception {
		// Storing the user info first skips the login prompt, so the rating leads straight to the
		// comment dialog.
		OSLWUtil.setUserInfo(tabs, "dave", "davepw");
		install("k1005");
		rate(openDetail("k1005"), 4);
		AlertDialog post = latest();
		type(post.getWindow(), R.id.comment, "Lovely & green");
		ok(post);
		// The rating reaches the server asynchronously, so the test polls the server until it
		// reports 4.
		waitFor("rating stored", () -> "4".equals(myRate("k1005", "dave")));

		OSLWDetail d = openDetail("k1005");
		waitFor("my rating", () -> ((RatingBar) d.findViewById(R.id.myrate)).getRating() == 4);
		assertEquals("26", ((TextView) d.findViewById(R.id.lwpratecount)).getText().toString());
		OSLWCommentAdapter c = comments(d);
		assertEquals(1, c.getCount());
		assertEquals("dave", c.getItem(0).getUsername());
		assertEquals("Lovely & green", c.getItem(0).getComment());
		assertEquals(4, c.getItem(0).getRate());
	}
}
