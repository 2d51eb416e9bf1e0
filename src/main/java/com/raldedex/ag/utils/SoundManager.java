package com.raldedex.ag.utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Plays the default notification sound in place of a notification for the chat that is open.
 */
public class SoundManager {

	public static void playReceivedNotificationSound(Context aContext) {
		Ringtone ringtone = RingtoneManager.getRingtone(aContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
