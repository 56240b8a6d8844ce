/*
 * Holds app-wide state for the host Android application: the app's JSON tree, the server URL,
 * layout and feature flags, image loading through Volley, and a set of flags and values kept in
 * one SharedPreferences file. init reads the launch intent and string resources and reports one
 * mode (PUSH, DEMO or RELEASE) to a listener. The startup steps checkAuthApp, mailingList,
 * promoPopup and beacons each finish by calling a listener, so a caller can chain them one after
 * another. Static fields (jsonApp, APP_ID, the image queue and loader) are shared by static and
 * instance methods. setAppId must run before getJsonApp for the loaded tree to be written back to
 * preferences. Facebook login goes through Session, with this object as the StatusCallback.
 */
package com.pelmetra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.pelmetra.Other.MessageBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Session.StatusCallback, this object gets every Facebook session state change in call, which
 * passes it to facebookView.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	// Action
	public static final String AB_BROADCAST = "com.pelmetra.intent.action.broadcast";
	public static final String AB_SERVICES = "com.pelmetra.intent.action.services";
	public static final String AB_BEACONS_SERVICES = "com.pelmetra.intent.action.beacons_services";
	public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.pelmetra.PUSH_INTENT";
	/**
	 * Name of the single preferences file that every stored flag, the JSON tree, the server,
	 * pending feeds and the user profile in this class live in.
	 */
	public static final String AB_SHARED_PREFERENCES = "com.pelmetra.AB_SHARED_PREFERENCES";
	
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	
	// Notifications
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	
	// Cache Memory
	private final static int MEMORY_CACHE = 4 * 1024 * 1024;
	
	private static final String TAG = "AppsBuilderApplication";
	
	/**
	 * Stays 0 until setAppId runs, which init does only in release mode; getJsonApp treats 0 as
	 * "no id yet" and then skips writing the tree back.
	 */
	private static int APP_ID;
	/**
	 * In-memory copy of the app tree, shared by static and instance callers; addContentToTree
	 * changes it in place, and getABCategory returns live parts of it.
	 */
	private static JSONObject jsonApp;
	private JSONObject feeds;
	/**
	 * Public and static so location code elsewhere can fill it; getGoogleServicesLocationClient
	 * only asks for setup while it is null.
	 */
	public static LocationClient mLocationClient;
	private static RequestQueue requestImgQueue;
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;
	private static boolean demo;
	private static WebView advWebView;
	/**
	 * init resets the three layout flags and noLandscape to false on every non-push start;
	 * gpsEnabled comes from the gps string resource.
	 */
	private boolean isLayoutTab = false, isLayoutFixedMenu = false, isLayoutTabSlide = false, noLandscape = false, gpsEnabled = false;	
	private MediaPlayer player;
	private String server;
	private Activity activity;
	/**
	 * Set to true when facebookLoginClicked starts opening a session; facebookView reads it when a
	 * session is closed.
	 */
	public boolean facebookSessionStarted = false;
	/**
	 * Stored together with activity by facebookLoginClicked, because facebookView runs later from
	 * the session callback and needs both.
	 */
	private OnABAuthListener authCallback;

	public void init(Activity a, AppsBuilderMain.OnABModeListener onABModeListener) {
		// A push-notification launch reports PUSH and returns at once, skipping every setup step
		// below, including the demo and app id reads.
		if (a.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
			onABModeListener.callback(ABMode.PUSH);
			return;
		}
		
		setAppLayoutTab(false);
		setAppLayoutFixedMenu(false);
		setAppLayoutTabSlide(false);
		setNoLandscape(false);
		// Demo mode is on only when the demo string resource is exactly "1"; any other value means
		// release.
		setAppDemo((getString(R.string.demo).equals("1")) ? true : false);
		// Passing null makes setServer fall back to the baseurl resource and store it under
		// "server".
		setServer(a, null);
		setGpsEnabled((getString(R.string.gps).equals("1")) ? true : false);
		
		// Retrieve location services
		AppsBuilderExtra extra = new AppsBuilderExtra();
		extra.initUserLocationRetrieve(a, this);
				
		// Register device
		Utilities.registerDevice(a);
		
		// iBeacons notifications
		enableBluetoothNotification(getApplicationContext(), true);
		
		/**
		 * Pay attention to the mode priority.
		 * Demo mode is the first one; then Release mode.
		 */
		if (isDemoApp()) {
			onABModeListener.callback(ABMode.DEMO);
		} else {
			// Integer.parseInt throws NumberFormatException if the app_id resource is not a
			// decimal integer; only release mode reaches this, so demo mode leaves APP_ID as it
			// was.
			setAppId(a, Integer.parseInt(getString(R.string.app_id)));
			onABModeListener.callback(ABMode.RELEASE);
		}
	}
	
	/**
	 * True only when the app tree has a "beacons" array with at least one entry; beacons() uses
	 * this to decide whether to sync at all.
	 */
	public static boolean hasBeacons(Activity a) {
		boolean enabled = false;
		if (getJsonApp(a).has("beacons")) {
			JSONArray b = getJsonApp(a).optJSONArray("beacons");
			if (b.length() > 0)
				enabled = true;
		}
		
		return enabled;
	}

	public static enum ABMode { DEMO, RELEASE, PUSH }
	public static enum ABResult { SUCCESS, FAILED }

	/**
	 * init is called on each request, so the closable setting of the latest caller is applied to
	 * the bar that is returned.
	 */
	public MessageBar getAbMessageBar(final Activity a, boolean closable) {
		MessageBar abMessageBar = MessageBar.getInstance(a);
		abMessageBar.init(a, closable);
		return abMessageBar;
	}
	
	/**
	 * When no client is set yet, AppsBuilderExtra is asked to set it up, and the static field is
	 * returned as it stands afterwards.
	 */
	public static LocationClient getGoogleServicesLocationClient(final Context c) {
		if (mLocationClient == null) {
			AppsBuilderExtra extra = new AppsBuilderExtra();
			extra.setUserLocationRetrieve(c);
		}
		return mLocationClient;
	}
	
	private void setAppDemo(boolean b) {
		demo = b;
	}
	
	public static boolean isDemoApp() {
		return demo;
	}
	
	public static RequestQueue getRequestImgQueue(final Activity a) {
		// Built once, on the first call; the cache directory is the path_cache format filled with
		// the app_id resource, followed by "/images", and later callers' activities are ignored.
		if (requestImgQueue == null)
			requestImgQueue = Volley.newRequestQueue(a, String.format(a.getString(R.string.path_cache), a.getString(R.string.app_id)) + "/" + "images");
		
		return requestImgQueue;
	}
	
	public static void addImageRequest(final Activity a, ImageRequest imageRequest) {
		getRequestImgQueue(a).add(imageRequest);
	}
	
	public static ImageLoader getImageLoader(final Activity a) {
		// The memory cache and the loader are created together on first use, and the loader shares
		// the same queue as addImageRequest.
		if (mImageLoader == null) {
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(a), mImageCache);
		}

		return mImageLoader;
	}
	
	public boolean noLandscape() {
		return this.noLandscape;
	}
	
	public void setNoLandscape(boolean b) {
		this.noLandscape = b;
	}
	
	private void setGpsEnabled(Boolean b) {
		this.gpsEnabled = b;
	}
	
	public boolean getGpsEnabled() {
		return this.gpsEnabled;
	}

	public void setButtonLogout(final Context c, boolean enabled, boolean home) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Each flag is committed on its own; the home flag records whether the logout button
		// belongs on the home screen.
		editor.putBoolean("auth_buttonMenuLogout", enabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", home).commit();
	}

	public boolean getButtonLogoutEnabled(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	public boolean isButtonMenuLogoutHome(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(final Context c, boolean enabled) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
	}
	
	public boolean isEnabledBluetoothNotification(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}
	
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}
	
	public void setAppLayoutFixedMenu(Boolean b) {
		isLayoutFixedMenu = b;
	}
	
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	public void setAppLayoutTab(Boolean b) {
		isLayoutTab = b;
	}
	
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}
	
	public void setAppLayoutTabSlide(Boolean b) {
		isLayoutTabSlide = b;
	}
	
	public void setTimeoutAuthentication(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		// Saves the current time in milliseconds; getTimeoutAuthentication returns -1 when this
		// has never run.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	public long getTimeoutAuthentication(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}
	
	/**
	 * Returns true only on the first call ever: reading true writes false at once, so every later
	 * call returns false.
	 */
	public boolean isFirstStart(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean firstStart = settings.getBoolean("first_start", true);
		if (firstStart)
			settings.edit().putBoolean("first_start", false).commit();
		
		return firstStart;
	}

	public static void setAppsBuilderId(final Context c, String abId) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	public void setAppId(Activity a, int id) {
		AppsBuilderApplication.APP_ID = id;
	}
	
	public void setServer(Activity a, String s) {
		// A null or empty value selects the baseurl resource; the chosen value is kept in memory
		// and stored under "server" in the application's preferences.
		if (s != null && !TextUtils.isEmpty(s))
			server = s;
		else
			server = a.getString(R.string.baseurl);
		
		final SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}
	
	public String getServer() {
		// In release mode the stored value is ignored and reset to baseurl on each call; in demo
		// mode the in-memory value wins, then the stored one, then baseurl.
		if (!isDemoApp())
			server = getString(R.string.baseurl);
		else if (server == null) {
			final SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		
		return server;	
	}
	
	public static int getAppId() {
		return AppsBuilderApplication.APP_ID;
	}
	
	public String setNextFeed(final Activity a, JSONObject f) {
		// The key is the current time in milliseconds as text, and the caller must keep it to read
		// the feed back with getFeed.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, f.toString()).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	public JSONObject getFeed(final Activity a, final String key) {
		// A read consumes the entry: it is removed right after reading, so a second getFeed with
		// the same key gets "", which fails to parse and returns null.
		String sFeeds = a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
		a.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(key).commit();
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}
		return feeds;
	}
	
	public static void setJsonApp(Context c, JSONObject json) {
		// The memory copy is replaced first, then the whole tree is stored as text under "json";
		// json must not be null, because toString is called on it.
		jsonApp = json;
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString("json", json.toString()).commit();
	}
	
	/**
	 * Get the json core object, loading it from the preferences
	 * or, when missing there, from the app cache file.
	 * 
	 * @param c
	 * @return the json core object
	 */
	public static JSONObject getJsonApp(Context c) {
		if (jsonApp == null) {
			final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sInfos = settings.getString("json", "");
			// Falls back to the cache file only when the preference is missing or empty.
			if (TextUtils.isEmpty(sInfos))
				sInfos = Utilities.getCacheJsonFile(c);

			try {
				// If both sources are empty or unreadable, jsonApp stays null and the next call
				// tries the load again.
				jsonApp = new JSONObject(sInfos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			// The loaded json is written back to the preferences only once an app id is set and
			// only when it could be read.
			if (AppsBuilderApplication.getAppId() != 0 && jsonApp != null)
				setJsonApp(c, jsonApp);
		}
		
		return jsonApp;	
	}

	public void setFacebookPreferences(boolean authenticated) {
		// Uses the application's own preferences, which is the same file the Context-based methods
		// open.
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authenticated).commit();
	}
	
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}
	
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	public MediaPlayer getMediaPlayer() {
		// One player per application object, created on first request and reused afterwards.
		if (player == null)
			player = new MediaPlayer();
		return player;
	}

	/**
	 * Check for app wholeness, in order to catch corruptions.
	 * 
	 * @param a
	 * @param json
	 * @return SUCCESS when the json has at least one category
	 */
	public ABResult checkForIntegrity(Activity a, JSONObject json) {
		return (json != null && json.has("categories") && json.optJSONArray("categories").length() > 0) ? ABResult.SUCCESS : ABResult.FAILED;
	}
	
	public interface OnABAuthListener {	
		public abstract void onAuthListener(ABResult result);
	}
	
	/**
	 * Logout the user from the app
	 */
	public void logout(Activity a, OnAsyncDownloadCompleteListener listener) {
		// Delegates entirely; the listener is passed through to Utilities.logout.
		Utilities.logout(a, listener);
	}
	
	/**
	 * Check application auth.
	 * @param a
	 * @param view
	 * @param json
	 * @param listener
	 * @param home
	 */
	public void checkAuthApp(final Activity a, final View view, JSONObject json, OnABAuthListener listener, boolean home) {
		// The auth check runs only when pageoption.auth exists and its "enable" is not false; a
		// missing "enable" counts as true. If "pageoption" is there but not an object, the chained
		// optJSONObject call throws NullPointerException. That exception is caught and leaves auth
		// off, so the listener gets SUCCESS.
		JSONObject authObject = null;
		boolean authEnable = false;
		try {
			authObject = (json != null && json.has("pageoption") ?  
					json.optJSONObject("pageoption")
					.optJSONObject("auth") : null);
			authEnable = (authObject != null ? authObject.optBoolean("enable", true) : false);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		if (authObject != null && authEnable) {
			// The auth UI is built on the main thread; if a is null, prepareRunnableMainThread
			// drops the runnable and the listener is never called.
			prepareRunnableMainThread(a, new Runnable() {
	            @Override
	            public void run() {
	            	Utilities.checkForAppAuth(a, view, listener, home);
	            }
	        });
		} else {
			listener.onAuthListener(ABResult.SUCCESS);
		}		
	}
	
	/**
	 * Prepare a container to a Runnable process.
	 *  
	 * @param parent The activity class to utilize
	 * @param runnable The runnable class
	 */
	public static void prepareRunnableMainThread(Activity parent, Runnable runnable) {
		// A null activity means the runnable is not run at all, with no fallback.
		if (parent != null)
			parent.runOnUiThread(runnable);
	}
	
	/**
	 * Disable the logout button when the app has no auth options.
	 * 
	 * @param a
	 */
	public void checkForAuth(Activity a) {
		// Only a present pageoption object without an "auth" key turns the logout button off; a
		// missing pageoption changes nothing, and a null tree ends in the caught exception.
		JSONObject json = getJsonApp(a);	    	
    	try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(a, false, false);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ask the user for a valid email to register to the mailing list.
	 * 
	 * @param a
	 * @param callback
	 */
	public void mailingList(final Activity a, final OnJobCompleteListener callback) {
		JSONObject mailingList = Utilities.getMailingListEnabled(a);
		// The prompt appears only when the mailing-list config exists, has enable true, and the
		// user has not registered or declined; in all other cases the flow continues at once with
		// SUCCESS.
		if (mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingList.optString("message_thx", "");
			final String mailingListMessage = mailingList.optString("message", "");
			
			Runnable yesClick = new Runnable() {
	            @Override
	            public void run() {
	            	Utilities.hideSoftwareKeyboard(a);
	                
	                boolean cancel = false;
	                EditText emailView = (EditText) a.findViewById(R.id.email);
	                String email = emailView.getText().toString();
	                EmailValidator ev = EmailValidator.getInstance();

	                // An empty address or one EmailValidator rejects shows a retry message and
	                // leaves the dialog open, and the callback is not called.
	                if (TextUtils.isEmpty(email) || !ev.isValid(email)) {
	                    cancel = true;
	                }
	                
	                MessageBar mMessageBar = getAbMessageBar(a, false);
	        		
	                if (cancel) {
	                	mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
	        				@Override
	        				public void onMessageClick() {}
	            		});
	                } else {
	                	// The user is marked registered before the request is sent, so the prompt
	                	// will not come back even if the request fails.
	                	AppsBuilderApplication.this.setMailingListRegistered(true);
	                	a.findViewById(R.id.login).setVisibility(View.GONE);
	                	
	    				// Register URL is the current server followed by the mailing_list_register
	    				// resource path.
	    				String sUrl = AppsBuilderApplication.this.getServer() +
	    							  a.getString(R.string.mailing_list_register);
			    		 
	    				HashMap<String, String> data = new HashMap<String, String>();
	        			data.put("email", email);
        			
	        			// Sent with no listener, so the reply is ignored; the callback waits for
	        			// the user to tap OK on the thank-you message.
	        			Utilities.getRemoteFile(a, sUrl, data, null, false);
	        			mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
	        				@Override
	        				public void onMessageClick() {
	        					callback.callback(ABResult.SUCCESS);
	        				}
	            		});
	                }
	        	}
	        };
	        
	        Runnable noClick = new Runnable() {
	            @Override
	            public void run() {
	            	// Declining is stored the same way as registering, so the prompt is not shown
	            	// again.
	            	AppsBuilderApplication.this.setMailingListRegistered(true);
	            	callback.callback(ABResult.SUCCESS);
	            }
	        };
	        
	        prepareRunnableMainThread(a, new Runnable() {
	            @Override
	            public void run() {
		            View view = Utilities.inflateLoginView(a);
	        		Utilities.prepareDialogStyle(a, view);
	        		
	        		TextView messageView = (TextView) view.findViewById(R.id.message);
	        	    EditText emailView = (EditText) view.findViewById(R.id.email);
	        	    
	            	// Prepare the textview
	        	    messageView.setText(mailingListMessage);
	        	    emailView.setHint("email@");
	            	emailView.setText("");
        	        emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        	        emailView.setVisibility(View.VISIBLE);
        	        
	        		// yesClick and noClick are handed over to be run from the dialog's buttons;
	        		// the dialog view is built on the UI thread first.
	        		Utilities.prepareRunnableAuth(a, view, yesClick, noClick, false);
	            }
	        });

		} else
			callback.callback(ABResult.SUCCESS);
	}
	
	public interface OnJobCompleteListener {
		public void callback(ABResult result);
	}
	
    /**
     * Start promo popup
     * @param a
     * @param listener
     */
    public void promoPopup(final Activity a, final OnJobCompleteListener listener) {
    	Utilities.hideSoftwareKeyboard(a);
        
    	final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
    	// Promo URL is the server plus the get_promo_popup resource filled with the app id.
    	final String url = app.getServer() + 
    				   String.format(a.getString(R.string.get_promo_popup),
			           AppsBuilderApplication.this.getAppId());

		Utilities.getRemoteFile(a, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
	        public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// An unreadable reply throws here and reaches the catch below, which still
					// reports SUCCESS, so the startup chain continues.
					JSONObject j = new JSONObject(response._result);
	        		final String content = j.optString("message");
	        		
	        		// An empty or missing message means there is no promo, and the callback runs
	        		// right away without showing anything.
	        		if (TextUtils.isEmpty(content)) {
						listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) a.findViewById(android.R.id.content);
						// Posting to the content root runs the inflation on the UI thread, because
						// this download callback may run elsewhere.
						container.post(new Runnable() {
							@Override
							public void run() {
								// Inflating with the container as root attaches the popup to it
								// and returns the container, so findViewById is needed to reach
								// the popup itself.
								final View mContainer = a.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
		                		mContainer.setVisibility(View.VISIBLE);
	    						
								final WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
						        mButton.setText("OK");
						        mButton.setOnClickListener(new View.OnClickListener() {
						        	@Override
						        	public void onClick(View v) {
						        		Log.i("XXX", "OK CALLBACK");
						        		mContainer.setVisibility(View.INVISIBLE);
						        		// The listener is called only when OK is tapped, after the
						        		// popup is hidden.
						        		listener.callback(ABResult.SUCCESS);
						        	}
							    });
						        
						        // The server is the base URL, so relative links in the HTML
						        // resolve against it.
						        mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
	        		e.printStackTrace();
	        		listener.callback(ABResult.SUCCESS);
	        	}
			}
	      }, false);
    }
    
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue response);
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject response);
	}
	
	// Container Class to pass back download data
	static final class DownloadData {
		public Bundle _args;
		public String _result;
	}
	
	/**
	 * Add the dynamic content to the tree object
	 */
	public void addContentToTree(final Activity a, ArrayList<Integer> position, JSONArray childCategories) {		
		// positions is a path of indexes: each index but the last steps into a "child" array, and
		// the last picks the node whose "child" is replaced; e.g. [2,0] sets
		// categories[2].child[0].child. Only the in-memory tree changes here, because setJsonApp
		// is not called.
		if (position == null || position.size() == 0) return;
		try {
			JSONArray categories = getJsonApp(a).getJSONArray("categories");
			int i = 0;
			for (i = 0; i < position.size() - 1; i++) {
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			}
			// After the loop, i equals size-1, so this uses the last index of the path.
			categories.getJSONObject(position.get(i)).put("child", childCategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONObject getABCategory(Activity a, ArrayList<Integer> positions) {
		JSONObject json = getJsonApp(a);
		// A null or empty path returns the whole tree; e.g. [1,3] returns categories[1].child[3].
		// A missing key or an index out of range gives null.
		if (positions == null || positions.size() == 0) return json;
		try {
			JSONArray categories = json.getJSONArray("categories");
			int i = 0;
			for (i = 0; i < positions.size() - 1; i++) {
				categories = categories.getJSONObject(positions.get(i)).getJSONArray("child");
			}
			json = categories.getJSONObject(positions.get(i));
		} catch (NullPointerException e) {
			e.printStackTrace();
			json = null;
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
	
	public void facebookLoginClicked(final Activity a, final String id, final Bundle savedInstanceState, OnABAuthListener callback) {
		// Saved for facebookView, which runs later from call and needs the activity and the
		// listener.
		activity = a;
		authCallback = callback;
		
	    Session session = null;
		if (savedInstanceState != null) {
			// Restores a session from saved state when there is one; otherwise a new session is
			// built with the given application id.
			session = Session.restoreSession(a, null, this, savedInstanceState);
		}
		
		if (session == null) {
			session = new Session.Builder(a).setApplicationId(id).build();
		}
		
		Session.setActiveSession(session);
		
		// A session that already has a cached token is opened for reading right away, without
		// asking for login.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(a).setCallback(this));
		}
	    
	    // A new, failed or closed session needs a fresh login, which is started only when the
	    // network is up; without it the user sees a closable message.
	    if (session.getState().equals(SessionState.CREATED) ||
	            session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ||
	            session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(a)) {
                if (!session.isOpened() && !session.isClosed()) {
            		facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(a).setCallback(this));
            	} else {
            		Session.openActiveSession(a, true, this);
            		facebookSessionStarted = true;
            	}
			} else {
				((AppsBuilderApplication) a.getApplication()).getAbMessageBar(a, true).show(
						"Check your internet connection", "OK", -1,
						null);
			}
        }
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {	
		// Runs for every state change, so facebookView must treat repeated open states the same
		// way.
		facebookView(session);
	}
	
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			// The stored flag is set before the server call, so getFacebookAuthenticate returns
			// true even if the server registration fails.
			setFacebookPreferences(true);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
	    			HashMap<String, String> data = new HashMap<String, String>();
	    			// The token is posted to the facebook_register resource path on the server,
	    			// filled with the app id, and the call is started from a new thread.
	    			String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId());
	    			data.put("token", session.getAccessToken());
    				
	    			Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
	    				@Override
	    	            public void onAsyncDownloadComplete(DownloadData response) {
	    	                String sResponse = response._result;
			    			try {
								JSONObject jResponse = new JSONObject(sResponse);
								// A reply without user_profile makes opt return null, so toString
								// throws into the empty catch and the stored profile stays as it
								// was.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {}
	    	            }
					}, false);
				}
			}).start();
			
			// SUCCESS is reported at once, without waiting for the registration thread.
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}
	
	public void onClickLogout(Activity a) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		Session session = Session.getActiveSession();
		// The token is cleared and the preference reset only when there is a session and it is
		// not already closed.
		if(session != null && !session.isClosed()){
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	// Bluetooth Services
	public void beacons(final Activity a, final OnJobCompleteListener callback) {
		// Beacons
		if (hasBeacons(a) == false) callback.callback(ABResult.SUCCESS);
		else {
    		// Reads the same cached tree that hasBeacons checked, so the list here is non-empty.
    		JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
    		JSONArray ibeacons = json.optJSONArray("beacons");
    		
    		if (ibeacons != null && ibeacons.length() > 0) {
    			Log.i("XXX", "beacon");
    			
    			List<Integer> ids = new ArrayList<Integer>();
	    	    DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
			    dbHelper.open();
			    
				// Get the latest server beacons data
				dbHelper.disableAllBeacons();
		    	Cursor c = dbHelper.getAllBeacons();
		    	while (c.moveToNext())
		    		ids.add(c.getInt(c.getColumnIndex("_id")));
		    	c.close();

	    		for (int x = 0; x < ibeacons.length(); x++) {
	    			JSONObject ibeacon = ibeacons.optJSONObject(x);
	    			// A beacon whose id is already in the database is updated, and any other id is
	    			// inserted, so the database matches the server list by id.
	    			if (ids.contains(ibeacon.optInt("id"))) {
	    		    	dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
	    		    						 ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
	    		    						 ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
	    			} else {
	    		    	dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
				    		    		   ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"),
				    		    		   ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
	    			}
	    		}
		    	
		    	dbHelper.close();
				
				// SUCCESS is reported when Bluetooth verification calls back, whatever the boolean
				// it passes.
				Utilities.verifyBluetooth(a, new OnSuccessListener() {
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
	    	}
		}
	}
    
	public static interface OnSuccessListener {
		void callback(boolean response);
	}
	
	public void setUserProfile(final Context c, final String profile) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The profile text comes from the Facebook registration reply; an empty string is read
		// back when nothing was stored.
		settings.edit().putString("user_profile", profile).commit();
	}
	
	public String getUserProfile(final Context c) {
		final SharedPreferences settings = c.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(final Context c) {
		String profile = getUserProfile(c);
		// True only when the stored text is longer than 3 characters; e.g. "" or "{}" (length 2)
		// gives false.
		return (profile.length() > 3 ?  true : false);
	}
}
