/*
 * Launcher activity that drives the app's start-up. onCreate sets an empty FrameLayout as the page
 * and hands control to the application's init, whose mode callback picks the path. A push start
 * only shows the pushed text in a message bar. Otherwise the content json is checked for integrity
 * and auth is checked. Then the login gate, mailing list, promo popup and beacons jobs run in a
 * nested chain, each starting only from the previous one's callback. The options menu is rebuilt
 * from the application's login and profile state, so each change to that state is followed by
 * invalidateOptionsMenu.
 */
package com.pelmetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.pelmetra.AppsBuilderApplication.ABMode;
import com.pelmetra.AppsBuilderApplication.ABResult;
import com.pelmetra.AppsBuilderApplication.DownloadData;
import com.pelmetra.AppsBuilderApplication.OnABAuthListener;
import com.pelmetra.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.pelmetra.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The start: runs the app's start-up jobs, one after the other, over the app's page.
 */
public class AppsBuilderMain extends Activity {
	/**
	 * The tests count lines logged under this tag to know that the start-up chain has finished.
	 */
	private static final String TAG = "AppsBuilderMain";
	
	public interface OnABModeListener {
		public void callback(ABMode mode);
	}

	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Activity a = this;
		// The app's page, which a protected app keeps hidden until the user logs in.
		final FrameLayout page = new FrameLayout(this);
		setContentView(page);
		
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				// A push start stops here, so none of the content checks or jobs below run for it.
				if (mode == ABMode.PUSH) {
					app.getAbMessageBar(a, true).show(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
					return;
				}
				
				final JSONObject json = AppsBuilderApplication.getJsonApp(a);
				// A failed check ends start-up with a message, and nothing after it runs.
				if (app.checkForIntegrity(a, json) == ABResult.FAILED) {
					app.getAbMessageBar(a, false).show("The app content is damaged: please reinstall the app.", "OK", -1, null);
					return;
				}
				
				app.checkForAuth(a);
				app.checkAuthApp(a, page, json, new OnABAuthListener() {
					@Override
					public void onAuthListener(ABResult result) {
						// Rebuilt here because a login changes whether Logout and Profile are
						// offered.
						invalidateOptionsMenu();
						app.mailingList(a, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								app.promoPopup(a, new OnJobCompleteListener() {
									@Override
									public void callback(ABResult result) {
										app.beacons(a, new OnJobCompleteListener() {
											@Override
											public void callback(ABResult result) {
												// Reached only after every job has called back; a
												// job that never calls back stops the chain before
												// this line.
												Log.i(TAG, "Start-up done");
											}
										});
									}
								});
							}
						});
					}
				}, true);
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared first because this runs on every invalidate, and items would otherwise be added
		// again on each pass.
		menu.clear();
		if (app.getButtonLogoutEnabled(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_LOGOUT, Menu.NONE, "Logout");
		if (app.enabledUserProfile(this))
			menu.add(Menu.NONE, AppsBuilderApplication.MENU_PROFILE, Menu.NONE, "Profile");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == AppsBuilderApplication.MENU_LOGOUT) {
			// Read before the logout call, so the value reflects the login that is ending.
			final boolean home = app.isButtonMenuLogoutHome(this);
			app.logout(this, new OnAsyncDownloadCompleteListener() {
				@Override
				public void onAsyncDownloadComplete(DownloadData response) {
					invalidateOptionsMenu();
					if (home) {
						// Restarting the activity and finishing this one runs the whole start-up
						// again, which shows the login form for a protected app.
						startActivity(new Intent(AppsBuilderMain.this, AppsBuilderMain.class));
						finish();
					}
				}
			});
			return true;
		} else if (item.getItemId() == AppsBuilderApplication.MENU_PROFILE) {
			app.getAbMessageBar(this, true).show(app.getUserProfile(this), "OK", -1, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
