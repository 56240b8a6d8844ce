/*
 * Shared setup for the Robolectric tests. Before each class it makes sure a server answers on
 * localhost:8765, starting the Python script with its data file and logging its output to
 * target/server.log. It stops only a server it started itself. Before each test it clears the
 * application's static content, location client and demo flag by reflection, and it fixes
 * ANDROID_ID. The helpers launch the main activity, pump the main looper while waiting for
 * background requests, and read the message bar, menu and log state that the tests assert on.
 */
package com.pelmetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * Runs the start under Robolectric against the stand-in server, which it starts unless one runs
 * already; the tests that read the server's output (target/server.log) need their own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final File SERVER_LOG = new File("target/server.log");
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Deleted first so the log holds only this class's requests.
		SERVER_LOG.delete();
		if (serverUp())
			return;
		server = new ProcessBuilder("python3", "stubs/server.py", "stubs/server-data.json")
				.redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
		// Polls up to 200 times at 25 ms, about 5 s in all. No error is raised here if the server
		// never comes up.
		for (int i = 0; i < 200 && !serverUp(); i++)
			Thread.sleep(25);
	}

	private static boolean serverUp() {
		// Up means something accepts a TCP connection on port 8765; the socket is closed straight
		// away.
		try (Socket socket = new Socket("localhost", 8765)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Null when a server was already running, so a server this class did not start is left
		// alone.
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	@Before
	public void reset() throws Exception {
		// These statics live on in the JVM between tests, so each one is reset before every test.
		setStatic("jsonApp", null);
		setStatic("mLocationClient", null);
		setStatic("demo", false);
		// A fixed device id, since registerDevice sends it to the server.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
	}

	static void setStatic(String field, Object value) throws Exception {
		final Field f = AppsBuilderApplication.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static AppsBuilderApplication app() {
		return (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	/** Launches the start as the launcher does, with this content json when it is not null. */
	static AppsBuilderMain start(String json) throws Exception {
		if (json != null)
			AppsBuilderApplication.setJsonApp(app(), new JSONObject(json));
		// setup() runs create, start and resume, so start-up begins before this returns, with an
		// intent that carries no push extra.
		return Robolectric.buildActivity(AppsBuilderMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			// Requests finish on background threads and post to the main looper, which Robolectric
			// runs only when idled. Each round idles 25 ms of looper time and sleeps 25 ms of real
			// time, for up to 400 rounds, about 10 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		// Reached only on timeout; asserting once more makes the failure report the condition.
		assertTrue(condition.call());
	}

	/** The message bar's text while it shows, else null. */
	static String bar(Activity a) {
		final View bar = a.findViewById(R.id.mbContainer);
		// A hidden bar and a bar that was never created both give null.
		return (bar != null && bar.getVisibility() == View.VISIBLE) ? ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString() : null;
	}

	static void clickBar(Activity a) {
		a.findViewById(R.id.mbContainer).findViewById(R.id.mbButton).performClick();
	}

	static String serverLog() throws Exception {
		return new String(Files.readAllBytes(SERVER_LOG.toPath()), "UTF-8");
	}

	static RoboMenu menu(Activity a) {
		final RoboMenu menu = new RoboMenu(a);
		// Only onPrepareOptionsMenu runs, filling the menu from the current login state.
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** How many starts have run their whole start-up chain in this test. */
	static int startUps() {
		// Counts every line logged under the main activity's tag; the activity's one log call
		// under that tag sits at the end of the chain.
		return org.robolectric.shadows.ShadowLog.getLogsForTag("AppsBuilderMain").size();
	}

	static boolean startUpDone() {
		return startUps() > 0;
	}
}
