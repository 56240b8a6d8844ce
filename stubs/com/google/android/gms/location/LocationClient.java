/*
 * Stand-in for Google Play services' LocationClient, which no registry serves here. It hands on to
 * the platform LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
	private final Context context;
	private LocationManager manager;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void connect() {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The last location that the GPS provider knows, or null.
	 */
	public Location getLastLocation() {
		// Needs connect() first, and reads only GPS rather than the fused provider of Play
		// services.
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
