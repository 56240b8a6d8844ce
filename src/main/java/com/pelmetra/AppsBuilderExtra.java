/*
 * Starts location lookup at start-up. initUserLocationRetrieve checks the application's GPS flag,
 * and only when it is set does setUserLocationRetrieve create and connect a LocationClient and
 * publish it in the application's static mLocationClient.
 */
package com.pelmetra;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Start-up extras: the user's location.
 */
public class AppsBuilderExtra {
	/**
	 * Start retrieving the user's location when the app has GPS enabled.
	 */
	public void initUserLocationRetrieve(Activity a, AppsBuilderApplication app) {
		if (app.getGpsEnabled())
			setUserLocationRetrieve(a);
	}

	public void setUserLocationRetrieve(Context c) {
		final LocationClient client = new LocationClient(c);
		client.connect();
		// The client is stored right after connect() is called, so anything reading the static
		// field may get a client whose connection is still being set up.
		AppsBuilderApplication.mLocationClient = client;
	}
}
