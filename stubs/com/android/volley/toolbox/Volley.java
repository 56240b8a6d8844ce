/*
 * Stand-in for the one Volley overload that the served library (com.mcxiaoke.volley 1.0.19) lacks:
 * newRequestQueue(Context, String cacheDir). It hands on to the served RequestQueue, DiskBasedCache,
 * BasicNetwork and HurlStack.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {
	/**
	 * A started request queue whose disk cache lies in cacheDir, under the app's cache folder.
	 */
	public static RequestQueue newRequestQueue(Context context, String cacheDir) {
		final RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheDir)),
				new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
