// Stand-in for the Google Analytics v3 EasyTracker: sends nothing, logs each event instead.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) sInstance = new EasyTracker();
		return sInstance;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "send " + params);
	}
}
