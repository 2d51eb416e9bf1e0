/*
 * Unpacks a Parse push broadcast by reading the channel and the JSON text in the com.parse.Data
 * extra, then logging both. It then hands that JSON text to GcmIntentService under the jsonParams
 * key, so the push is handled in the service and not in onReceive.
 */
package com.raldedex.ag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldedex.ag.services.GcmIntentService;
import com.raldedex.ag.utils.LoggingUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	public GCMBroadcastReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			String channel = intent.getExtras().getString("com.parse.Channel");
			// Malformed data throws JSONException, which is caught below, so in that case no
			// service is started.
			JSONObject parametersJson = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			LoggingUtils.getSingletonObject().logI("Got push, action: " + action + ", channel: " + channel + ", data: " + parametersJson.toString());

			Intent intentToSerrvice = new Intent(context, GcmIntentService.class);
			intentToSerrvice.putExtra("jsonParams", parametersJson.toString());
			context.startService(intentToSerrvice);

		} catch (JSONException e) {
			e.printStackTrace();
			LoggingUtils.getSingletonObject().logE("Error parsing push data");
		}
	}

}
