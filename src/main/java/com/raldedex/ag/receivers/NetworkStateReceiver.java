/*
 * Keeps ModelData's network flag in step with connectivity broadcasts and fires
 * uiaNetworkStateChanged after each broadcast that carries extras. On a connect, if a current user
 * exists, it also asks ModelLogic to send messages and pictures.
 */
package com.raldedex.ag.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.raldedex.ag.model.Constants;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.LoggingUtils;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		LoggingUtils mLoggingUtils = LoggingUtils.getSingletonObject();
		
		// A broadcast without extras updates nothing and fires no event.
		if (intent.getExtras() != null)  
		{
			NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			// When the state is not CONNECTED, the flag changes only if EXTRA_NO_CONNECTIVITY is
			// true; otherwise it keeps its old value, but listeners are still notified.
			if(ni != null && ni.getState() == NetworkInfo.State.CONNECTED) 
			{  
				mLoggingUtils.logD("Network " + ni.getTypeName() + " connected");
				ModelData.getInstance().setConnectedToNetwork(true);
				
				// Sending needs a current user, so before getMe is set a reconnect only updates
				// the flag.
				if (ModelData.getInstance().getMe() != null)
				{
					ModelLogic.getInstance().triggerSendMessages();
					ModelLogic.getInstance().triggerSendPicture();
				}
			} 
			else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) 
			{
				mLoggingUtils.logD("There's no network connectivity");
				ModelData.getInstance().setConnectedToNetwork(false);
			}
			
			ModelData.getInstance().fireUpdateChange(Constants.UIActions.uiaNetworkStateChanged);
		}
	}
}
