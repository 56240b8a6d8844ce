/*
 * End-to-end runs of the start-up chain against the local server. Each test starts the main
 * activity with a content json and drives the overlaid forms by typing and clicking on view ids.
 * Background requests are awaited by pumping the main looper. The tests cover the mailing list
 * form and promo popup, the login gate and logout, the Facebook login and profile, and the beacon
 * sync into the SQLite table followed by the Bluetooth check.
 */
package com.pelmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FlowTest extends AppTestBase {
	/**
	 * org.json accepts single quotes, so these strings parse as JSON objects; an enabled
	 * mailing_list makes start-up show the mailing list form.
	 */
	static final String MAILING = "{'categories':[{'title':'Home'}],'mailing_list':{'enable':true,'message':'Join our list?','message_thx':'Thanks for joining!'}}";
	/**
	 * An auth object under pageoption makes the app protected, so start-up shows the login form.
	 */
	static final String AUTH = "{'categories':[{'title':'Home'}],'pageoption':{'auth':{}}}";

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static View page(Activity a) {
		// The first child of content is the page FrameLayout set in onCreate, because the overlays
		// are added after it.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void mailingListRetriesThenRegistersAndPromoShows() throws Exception {
		final Activity a = start(MAILING);
		assertEquals(View.VISIBLE, a.findViewById(R.id.email).getVisibility());
		// Both an empty address and a malformed one are refused with a message, and the form stays
		// up.
		for (String email : new String[] { "", "not-an-email" }) {
			type(a, R.id.email, email);
			click(a, R.id.yes);
			assertEquals("Please insert a valid email.", bar(a));
			assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
		}
		type(a, R.id.email, "joe@example.com");
		click(a, R.id.yes);
		assertEquals(View.GONE, a.findViewById(R.id.login).getVisibility());
		assertEquals("Thanks for joining!", bar(a));
		assertTrue(app().getMailingListRegistered());
		// The request runs in the background, so the server log is polled until it records the
		// email.
		waitFor(() -> serverLog().contains("'email': 'joe@example.com'"));

		// Dismissing the thanks bar is what lets the chain go on to the promo popup.
		clickBar(a);
		assertNull(bar(a));
		waitFor(() -> a.findViewById(R.id.promopopupContainer) != null);
		final View popup = a.findViewById(R.id.promopopupContainer);
		final WebView web = (WebView) popup.findViewById(R.id.content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
		// The chain waits on the popup, and start-up is not done until its button is clicked.
		assertFalse(startUpDone());
		popup.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertTrue(startUpDone());
	}

	@Test
	public void noAnswersMailingListAndNoPromoGoesOn() throws Exception {
		final Activity a = start(MAILING);
		// With this app id set, no promo popup appears and the chain runs to its end.
		app().setAppId(a, 999);
		// Declining still sets getMailingListRegistered to true.
		click(a, R.id.no);
		assertNull(a.findViewById(R.id.login));
		assertTrue(app().getMailingListRegistered());
		waitFor(() -> startUpDone());
		assertNull(a.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void loginChecksServerAndLastsUntilLogout() throws Exception {
		final Activity a = start(AUTH);
		// The page stays hidden and the no button is gone, so the login can't be skipped.
		assertEquals(View.GONE, page(a).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.no).getVisibility());
		type(a, R.id.email, "ann@example.com");
		type(a, R.id.password, "wrong");
		click(a, R.id.yes);
		// The server refuses the wrong password with an error status, which reaches the callback
		// as a null result.
		waitFor(() -> "Wrong email or password.".equals(bar(a)));
		assertEquals(View.VISIBLE, a.findViewById(R.id.login).getVisibility());
		type(a, R.id.password, "s3cret");
		click(a, R.id.yes);
		waitFor(() -> a.findViewById(R.id.login) == null);
		assertEquals(View.VISIBLE, page(a).getVisibility());
		assertTrue(app().isButtonMenuLogoutHome(a));
		// Logging in alone does not complete the chain, because the later jobs are still pending.
		assertFalse(startUpDone());

		// A second start in the same process finds the login recorded and skips the form.
		final Activity again = start(AUTH);
		assertNull(again.findViewById(R.id.login));
		again.onOptionsItemSelected(menu(again).findItem(AppsBuilderApplication.MENU_LOGOUT));
		// isButtonMenuLogoutHome was true, so logout starts a new activity and finishes this one.
		waitFor(() -> again.isFinishing());
		assertTrue(serverLog().contains("POST /logout"));
		assertNull(menu(again).findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Built from the intent that the logout started; it shows the form again because the login
		// was cleared.
		final Activity home = Robolectric.buildActivity(AppsBuilderMain.class, shadowOf(again).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.login).getVisibility());
	}

	@Test
	public void appWithoutAuthShowsNoLogout() throws Exception {
		// A stored login does not bring up Logout when the content has no auth option.
		app().setButtonLogout(app(), true, false);
		final Activity a = start("{'categories':[{'title':'Home'}],'pageoption':{}}");
		assertNull(menu(a).findItem(AppsBuilderApplication.MENU_LOGOUT));
	}

	@Test
	public void facebookLoginKeepsServerProfileAndLogoutClosesSession() throws Exception {
		final Activity a = start(AUTH);
		final ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network, the Facebook button shows only the connection message.
		shadowOf(network).setActiveNetworkInfo(null);
		click(a, R.id.facebook);
		assertEquals("Check your internet connection", bar(a));
		shadowOf(network).setActiveNetworkInfo(connected);
		click(a, R.id.facebook);
		assertNull(a.findViewById(R.id.login));
		waitFor(() -> app().enabledUserProfile(a));
		final String token = Session.getActiveSession().getAccessToken();
		// The profile stored after the Facebook login contains the session's access token.
		assertTrue(app().getUserProfile(a).contains(token));
		a.onOptionsItemSelected(menu(a).findItem(AppsBuilderApplication.MENU_PROFILE));
		assertEquals(app().getUserProfile(a), bar(a));

		a.onOptionsItemSelected(menu(a).findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Logout closes the Facebook session and clears the profile and the Facebook flag.
		waitFor(() -> Session.getActiveSession().isClosed());
		assertFalse(app().enabledUserProfile(a));
		assertFalse(app().getFacebookAuthenticate());

		// A restarted process has no active session, and the user can still log out.
		click(start(null), R.id.facebook);
		Session.setActiveSession(null);
		final Activity b = start(null);
		b.onOptionsItemSelected(menu(b).findItem(AppsBuilderApplication.MENU_LOGOUT));
		// Logout disappearing from the menu shows the logout finished even with no session to
		// close.
		waitFor(() -> menu(b).findItem(AppsBuilderApplication.MENU_LOGOUT) == null);
	}

	static String beacons() {
		final DBBeaconsAdapter db = new DBBeaconsAdapter(app()).open();
		final StringBuilder rows = new StringBuilder();
		final Cursor c = db.getAllBeacons();
		while (c.moveToNext())
			rows.append(c.getInt(0)).append(':').append(c.getInt(1)).append(':').append(c.getInt(3)).append(' ');
		c.close();
		db.close();
		return rows.toString();
	}

	static Activity startPastPromo(String json) throws Exception {
		final Activity a = start(json);
		// The promo popup comes after the earlier jobs, and clicking its button lets the beacons
		// job run.
		waitFor(() -> a.findViewById(R.id.promopopupContainer) != null);
		a.findViewById(R.id.promopopupContainer).findViewById(R.id.mbButton).performClick();
		return a;
	}

	@Test
	public void beaconsSyncIntoDatabaseThenBluetoothIsChecked() throws Exception {
		startPastPromo("{'categories':[{'title':'Home'}]}");
		assertTrue(startUpDone());
		// Content without beacons creates no database file.
		assertFalse(app().getDatabasePath("beacons.db").exists());

		startPastPromo("{'categories':[{'title':'Home'}],'beacons':[{'id':7,'enabled':true,'uuid':'u7','major':1},{'id':8,'enabled':true,'uuid':'u8','major':2}]}");
		assertEquals("7:1:1 8:1:2 ", beacons());
		final Activity a = startPastPromo("{'categories':[{'title':'Home'}],'beacons':[{'id':7,'enabled':true,'uuid':'u7','major':5}]}");
		// Beacon 7 is updated to major 5, and beacon 8, missing from the new list, is kept but
		// disabled.
		assertEquals("7:1:5 8:0:2 ", beacons());
		// With Bluetooth not on, verifyBluetooth shows this message after the sync.
		assertEquals("Turn Bluetooth on to get the beacons' notifications.", bar(a));
		// Each of the three starts logged the end of the chain once.
		assertEquals(3, startUps());
	}
}
