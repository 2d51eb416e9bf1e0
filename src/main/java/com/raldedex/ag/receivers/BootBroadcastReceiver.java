/*
 * Runs whenever its broadcast arrives and reads the stored location preference; only when that
 * preference is set does it start location tracking through GeneralUtils, and otherwise it just
 * logs.
 */
package com.raldedex.ag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;
import com.raldedex.ag.utils.PreferenceUtils;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final PreferenceUtils mPreferenceUtils = PreferenceUtils.getSingletonObject(context);

		// The preference is read on every delivery, so turning it off takes effect at the next
		// broadcast.
		if (mPreferenceUtils.getTakeUserLocation()) {
			LoggingUtils.getSingletonObject().logI("Start getting user location after boot");
			GeneralUtils.startTakeUserLocation(context);
		} else {
			LoggingUtils.getSingletonObject().logI("Does not need to start getting user location");
		}
	}
}
