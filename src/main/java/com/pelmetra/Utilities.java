/*
 * Static helpers that the app's start-up jobs share. getRemoteFile is the single network path: it
 * runs an HTTP request on a new thread and posts a DownloadData back to the main thread.
 * registerDevice, checkForAppAuth and logout each build their form fields and go through it.
 * checkForAppAuth builds the login overlay with inflateLoginView, prepareDialogStyle and
 * prepareRunnableAuth, and hides the guarded view. On success it records the login on the
 * application before calling its listener. The remaining helpers read device state: the network,
 * the keyboard, Bluetooth and the shipped app.json.
 */
package com.pelmetra;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmetra.AppsBuilderApplication.ABResult;
import com.pelmetra.AppsBuilderApplication.DownloadData;
import com.pelmetra.AppsBuilderApplication.OnABAuthListener;
import com.pelmetra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.pelmetra.AppsBuilderApplication.OnSuccessListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Helpers shared by the app's jobs: network, the login form and device checks.
 */
public class Utilities {
	// The type that OnAsyncDownloadQueueCompleteListener names.
	public static class FileRequestQueue {
	}

	/**
	 * Fetch url on a background thread: a GET, or a form-encoded POST of data when it is not null.
	 * The listener, if any, gets the body on the main thread, or a null _result on failure.
	 */
	public static void getRemoteFile(final Context c, final String url, final HashMap<String, String> data,
			final OnAsyncDownloadCompleteListener listener, final boolean showProgress) {
		// Bound to the main looper, so the listener runs on the UI thread whichever thread calls
		// this method.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final DownloadData response = new DownloadData();
				try {
					// Without data this is a plain GET; setDoOutput below turns it into a POST.
					final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						final StringBuilder form = new StringBuilder();
						// Each key and value is URL-encoded and the fields are joined with &. For
						// example, {email=a b} gives email=a+b. HashMap order applies, so the
						// field order is not fixed.
						for (Map.Entry<String, String> field : data.entrySet())
							form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
								.append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
						connection.setDoOutput(true);
						connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
					}
					// getInputStream throws IOException on an error status, so a refused request
					// leaves _result null instead of holding the error body.
					response._result = readText(connection.getInputStream());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The listener is called on both success and failure; a failure arrives as a
				// DownloadData with a null _result.
				if (listener != null)
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onAsyncDownloadComplete(response);
						}
					});
			}
		}).start();
	}

	private static String readText(InputStream in) throws IOException {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// stream as one token. An empty stream has no token and gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}

	public static boolean isNetworkAvailable(Activity a) {
		final NetworkInfo info = ((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static void hideSoftwareKeyboard(Activity a) {
		final InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the decor view's window token, so it works whichever field has focus.
		imm.hideSoftInputFromWindow(a.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Register this device with the server once, and keep the id that the server gives it.
	 */
	public static void registerDevice(final Activity a) {
		// A non-empty stored id means the device is already registered and no request is sent.
		if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(a)))
			return;
		
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("app_id", a.getString(R.string.app_id));
		data.put("device_id", Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID));
		getRemoteFile(a, app.getServer() + a.getString(R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					// After a failed request _result is null, so parsing fails and is caught. No
					// id is stored, and the next call tries to register again.
					AppsBuilderApplication.setAppsBuilderId(a, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The app's content json shipped with the app, or "" when it is missing.
	 */
	public static String getCacheJsonFile(Context c) {
		try {
			// Read from the app's assets; a missing file ends in the catch below.
			return readText(c.getAssets().open("app.json"));
		} catch (IOException e) {
			return "";
		}
	}

	public static JSONObject getMailingListEnabled(Activity a) {
		// Null when the content json has no mailing_list object.
		return AppsBuilderApplication.getJsonApp(a).optJSONObject("mailing_list");
	}

	public static View inflateLoginView(Activity a) {
		// Inflated without a parent; prepareRunnableAuth attaches it to the content view.
		return a.getLayoutInflater().inflate(R.layout.login, null);
	}

	public static void prepareDialogStyle(Activity a, View view) {
		// Black at alpha 160 of 255 dims the page behind. Making the view clickable keeps taps
		// from reaching the views under the overlay.
		view.setBackgroundColor(Color.argb(160, 0, 0, 0));
		view.setClickable(true);
	}

	/**
	 * Attach the form over the activity's content. Its yes button runs yes; its no button removes
	 * the form and runs no, and is hidden when the form is mandatory.
	 */
	public static void prepareRunnableAuth(Activity a, final View view, final Runnable yes, final Runnable no, boolean mandatory) {
		((ViewGroup) a.findViewById(android.R.id.content)).addView(view);
		// The yes button does not remove the form, so yes must remove it itself when done.
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				yes.run();
			}
		});
		
		final View noButton = view.findViewById(R.id.no);
		// checkForAppAuth passes a null no together with mandatory true; hiding the button is what
		// keeps that null from being run.
		noButton.setVisibility(mandatory ? View.GONE : View.VISIBLE);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ViewGroup) view.getParent()).removeView(view);
				no.run();
			}
		});
	}

	/**
	 * Ask for email and password, checked by the server, unless a user is logged in already. The
	 * guarded view stays hidden until the login succeeds.
	 */
	public static void checkForAppAuth(final Activity a, final View view, final OnABAuthListener listener, final boolean home) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		// A recorded login skips the form and reports success at once, without contacting the
		// server.
		if (app.getButtonLogoutEnabled(a)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		
		// The guarded view stays hidden until loggedIn shows it again.
		view.setVisibility(View.GONE);
		final View login = inflateLoginView(a);
		prepareDialogStyle(a, login);
		((TextView) login.findViewById(R.id.message)).setText("Please log in.");
		final EditText emailView = (EditText) login.findViewById(R.id.email);
		final EditText passwordView = (EditText) login.findViewById(R.id.password);
		emailView.setHint("email@");
		emailView.setVisibility(View.VISIBLE);
		passwordView.setVisibility(View.VISIBLE);
		
		// Shared by the email and Facebook paths. It records the login time and the logout button,
		// removes the form and reveals the view. It ignores the result it receives and always
		// passes SUCCESS on.
		final OnABAuthListener loggedIn = new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				app.setTimeoutAuthentication(a);
				app.setButtonLogout(a, true, home);
				((ViewGroup) login.getParent()).removeView(login);
				view.setVisibility(View.VISIBLE);
				listener.onAuthListener(ABResult.SUCCESS);
			}
		};
		
		final String facebookAppId = a.getString(R.string.facebook_app_id);
		// The Facebook button appears only when a Facebook app id is configured.
		if (!TextUtils.isEmpty(facebookAppId)) {
			final View facebookButton = login.findViewById(R.id.facebook);
			facebookButton.setVisibility(View.VISIBLE);
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					app.facebookLoginClicked(a, facebookAppId, null, loggedIn);
				}
			});
		}
		
		// Mandatory hides the no button, so a successful login is the only way past the form.
		prepareRunnableAuth(a, login, new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(a);
				final HashMap<String, String> data = new HashMap<String, String>();
				data.put("email", emailView.getText().toString());
				data.put("password", passwordView.getText().toString());
				// The device id stored by registerDevice is sent along with the credentials.
				data.put("id", AppsBuilderApplication.getAppsBuilderId(a));
				getRemoteFile(a, app.getServer() + a.getString(R.string.auth_login), data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						// The server refuses a wrong email or password with an error status.
						if (response._result == null)
							app.getAbMessageBar(a, true).show("Wrong email or password.", "RETRY", -1, null);
						else
							loggedIn.onAuthListener(ABResult.SUCCESS);
					}
				}, false);
			}
		}, null, true);
	}

	/**
	 * Log out on the server, forget the login and the user profile, and close the Facebook session.
	 */
	public static void logout(final Activity a, final OnAsyncDownloadCompleteListener listener) {
		final AppsBuilderApplication app = (AppsBuilderApplication) a.getApplication();
		final HashMap<String, String> data = new HashMap<String, String>();
		data.put("id", AppsBuilderApplication.getAppsBuilderId(a));
		getRemoteFile(a, app.getServer() + a.getString(R.string.auth_logout), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				// This runs whether or not the request succeeded, so the local logout holds even
				// when the server can't be reached.
				app.setButtonLogout(a, false, false);
				app.setUserProfile(a, "");
				// The Facebook session is closed only when the login was made through Facebook.
				if (app.getFacebookAuthenticate())
					app.onClickLogout(a);
				// The caller is told last, after the local state is reset, so it sees the
				// logged-out state.
				listener.onAsyncDownloadComplete(response);
			}
		}, false);
	}

	/**
	 * The listener gets true when Bluetooth is on; otherwise a message bar says so and it gets false.
	 */
	public static void verifyBluetooth(Activity a, OnSuccessListener listener) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth gives a null adapter and is treated the same as Bluetooth
		// being off.
		if (adapter != null && adapter.isEnabled()) {
			listener.callback(true);
		} else {
			((AppsBuilderApplication) a.getApplication()).getAbMessageBar(a, true).show(
					"Turn Bluetooth on to get the beacons' notifications.", "OK", -1, null);
			listener.callback(false);
		}
	}
}
