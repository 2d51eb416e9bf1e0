// Stand-in for the Crittercism crash reporter: reports nothing, logs its calls instead.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public final class Crittercism {

	private static final String TAG = "Crittercism";

	private Crittercism() {
	}

	public static void initialize(Context context, String appId) {
		Log.i(TAG, "initialize " + appId);
	}

	public static void setUsername(String username) {
		Log.i(TAG, "setUsername " + username);
	}
}
