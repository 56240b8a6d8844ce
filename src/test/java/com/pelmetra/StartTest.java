/*
 * Checks the application's start-up setup and state helpers through short activity starts. The
 * tests cover a normal start from the shipped content and a push start. They also cover where the
 * content json comes from and when it counts as damaged, category paths, one-shot feeds, the
 * server address, the location client and the Volley image cache. AppTestBase resets static state
 * before each test, and several tests also reset it mid-test with setStatic so that the next
 * lookup loads again.
 */
package com.pelmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
	@Test
	public void releaseStartSetsUpFromShippedJsonAndRegistersDevice() throws Exception {
		final Activity a = start(null);
		// In a normal start the server is the baseurl resource.
		assertEquals(a.getString(R.string.baseurl), app().getServer());
		assertEquals(1001, AppsBuilderApplication.getAppId());
		assertTrue(app().isEnabledBluetoothNotification(app()));
		// A category path is a list of indexes into nested categories; [0] is the first top-level
		// category.
		assertEquals("Home", AppsBuilderApplication.getABCategory(a, new ArrayList<Integer>(Arrays.asList(0))).getString("title"));
		// Registration is a background request, so the stored id is awaited before checking that
		// it is numeric.
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(a).isEmpty());
		assertTrue(AppsBuilderApplication.getAppsBuilderId(a).matches("[0-9]+"));
		assertNull(bar(a));
	}

	@Test
	public void pushStartShowsPushedTextAndSetsNothingUp() throws Exception {
		final Intent push = new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale ends today");
		final Activity a = Robolectric.buildActivity(AppsBuilderMain.class, push).setup().get();
		assertEquals("Sale ends today", bar(a));
		// A push start leaves the Bluetooth notification off and stores no server.
		assertFalse(app().isEnabledBluetoothNotification(app()));
		assertFalse(app().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains("server"));
	}

	@Test
	public void contentLoadsFromPreferencesThenShippedFileAndNeedsCategory() throws Exception {
		app().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("json", "{'categories':[{'title':'Saved'}]}").commit();
		// Json stored in the preferences is used first.
		assertEquals("Saved", AppsBuilderApplication.getJsonApp(app()).getJSONArray("categories").getJSONObject(0).getString("title"));
		app().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
		// Cleared so the next getJsonApp loads again, now falling back to the shipped app.json.
		setStatic("jsonApp", null);
		assertEquals("Home", AppsBuilderApplication.getJsonApp(app()).getJSONArray("categories").getJSONObject(0).getString("title"));

		final Activity a = start("{'title':'Empty','categories':[]}");
		// An empty categories array fails the integrity check.
		assertEquals("The app content is damaged: please reinstall the app.", bar(a));

		// Unparseable stored json also counts as damaged content.
		app().getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{").commit();
		setStatic("jsonApp", null);
		assertEquals("The app content is damaged: please reinstall the app.", bar(start(null)));
	}

	@Test
	public void categoryPathFindsNestedCategoryAndGraftedChildren() throws Exception {
		final Activity a = start("{'categories':[{'title':'A'},{'title':'B','child':[{'title':'B0'},{'title':'B1'}]}]}");
		// Path [1,1] walks to the second top-level category and then to its second child.
		assertEquals("B1", AppsBuilderApplication.getABCategory(a, new ArrayList<Integer>(Arrays.asList(1, 1))).getString("title"));
		// Grafts the array as the children of category 0, so path [0,0] now reaches it.
		app().addContentToTree(a, new ArrayList<Integer>(Arrays.asList(0)), new JSONArray("[{'title':'A0'}]"));
		assertEquals("A0", AppsBuilderApplication.getABCategory(a, new ArrayList<Integer>(Arrays.asList(0, 0))).getString("title"));
		// An index past the last child gives null rather than an exception.
		assertNull(AppsBuilderApplication.getABCategory(a, new ArrayList<Integer>(Arrays.asList(1, 5))));
	}

	@Test
	public void feedIsReadOnce() throws Exception {
		final Activity a = start(null);
		// setNextFeed returns the key the feed is kept under; getFeed hands the feed out once and
		// gives null afterwards.
		final String key = app().setNextFeed(a, new JSONObject("{'title':'News'}"));
		assertEquals("News", app().getFeed(a, key).getString("title"));
		assertNull(app().getFeed(a, key));
	}

	@Test
	public void releaseServerIsBaseurlAndDemoKeepsItsServer() throws Exception {
		final Activity a = start(null);
		// Only a demo app keeps a server set through setServer; with demo off, getServer gives
		// baseurl again.
		setStatic("demo", true);
		app().setServer(a, "http://localhost:9000");
		assertEquals("http://localhost:9000", app().getServer());
		setStatic("demo", false);
		assertEquals(a.getString(R.string.baseurl), app().getServer());
	}

	@Test
	public void gpsStartGivesLastKnownLocationAndNoGpsMakesNoClient() throws Exception {
		// The permission and the last known location are set on Robolectric's shadows so the
		// client can read them.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(45.07);
		here.setLongitude(7.69);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		final Activity a = start(null);
		// GPS is on, so start-up created and stored the client, and its last location is the one
		// set above.
		assertEquals(45.07, AppsBuilderApplication.mLocationClient.getLastLocation().getLatitude(), 1e-9);

		setStatic("mLocationClient", null);
		final java.lang.reflect.Field gps = AppsBuilderApplication.class.getDeclaredField("gpsEnabled");
		gps.setAccessible(true);
		// With gpsEnabled turned off, initUserLocationRetrieve makes no client.
		gps.set(app(), false);
		new AppsBuilderExtra().initUserLocationRetrieve(a, app());
		assertNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void imageLoadsThroughLoaderAndThenFromMemory() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7×5 PNG, served below by a local HttpServer on a free port (port 0).
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		final AtomicInteger hits = new AtomicInteger();
		final HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		images.createContext("/", exchange -> {
			// Counting requests lets the test show that the second get was served from memory.
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			final Activity a = start(null);
			final String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
			final AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
			final ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					loaded.set(response.getBitmap());
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			};
			AppsBuilderApplication.getImageLoader(a).get(url, listener);
			// The first get goes through Volley's background queue, so the result is awaited.
			waitFor(() -> loaded.get() != null);
			assertEquals(7, loaded.get().getWidth());
			assertEquals(5, loaded.get().getHeight());
			// The second get returns the bitmap at once from the loader's memory cache, and the
			// server saw only one request.
			assertEquals(loaded.get(), AppsBuilderApplication.getImageLoader(a).get(url, listener).getBitmap());
			assertEquals(1, hits.get());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port bound.
			images.stop(0);
		}
	}
}
