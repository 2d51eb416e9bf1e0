/*
 * Starts LocationDetectionService each time its broadcast arrives, after logging an empty debug
 * line; it passes no extras, so the service gets no input from this intent.
 */
package com.raldedex.ag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldedex.ag.services.LocationDetectionService;
import com.raldedex.ag.utils.LoggingUtils;

public class GetLocationBroadcastReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		LoggingUtils.getSingletonObject().logD("");
		
		Intent serviceIntent = new Intent(context, LocationDetectionService.class);
		context.startService(serviceIntent);
	}
}
