/*
 * Sends an analytics event on each create, then routes the launch. A registered user goes straight
 * to MainActivity. Anyone else sees the splash layout, and Google Play services are checked first;
 * if they are available, LoginActivity opens after a one-second delay. If Play services are
 * missing, the library's resolution dialog or a custom dialog is shown and no login is scheduled;
 * the custom dialog's OK button closes the activity.
 */
package com.raldedex.ag.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.raldedex.ag.R;

public class SplashActivity extends BaseActivity {
	// ------------ Constants ------------//
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Whole seconds; multiplied by 1000 below because postDelayed takes milliseconds, so 1 gives a
	 * 1000 ms wait.
	 */
	private final int TIMER_SPLASH_IN_SECONDS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 mApp.getEasyTracker().send(
		 MapBuilder.createEvent("splash",
		 "splash", "start", 1l).build());

		if (mPreferenceUtils.isUserRegistered()) {
			Intent goToMain = new Intent(this, MainActivity.class);
			startActivity(goToMain);
			// Finishing here removes the splash from the back stack, so pressing back in
			// MainActivity does not return to it.
			finish();
		} else {
			setContentView(R.layout.activity_splash);
			if (checkPlayServices()) {

				// The delayed runnable still fires if the activity is closed during the wait, but
				// then starts no login.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!isFinishing())
							goToLogin();
					}
				}, (TIMER_SPLASH_IN_SECONDS * 1000));
			}
		}
	}

	/**
	 * Finishing after the start keeps the splash out of the back stack, as in the registered path.
	 */
	private void goToLogin() {
		Intent intentToLogin = new Intent(this, LoginActivity.class);
		startActivity(intentToLogin);
		finish();
	}

	// ---------------- PlayServices -------------//

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS leads to false, whichever dialog is shown.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				mLoggingUtils.logE("This device is not supported");

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						R.string.splash__msgDeviceDoesNotSupprtGoogleServices)
						.setTitle(R.string.app_name);

				builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.show();
			}

			// False makes onCreate skip the delayed login, so the splash stays until a dialog or
			// the user closes it.
			return false;
		}
		return true;
	}

}
