/*
 * Follows a boot through to a saved location. After sign-up the activity is destroyed and every
 * scheduled alarm cancelled, then the location preference is set. A BOOT_COMPLETED broadcast must
 * schedule a fifteen-minute repeating alarm. Firing that alarm's PendingIntent must start
 * LocationDetectionService, which is built by hand. A simulated GPS location must then be written
 * both to the user and to one UserLocations row.
 */
package com.raldedex.ag.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.parse.ParseUser;
import com.raldedex.ag.AppTestCase;
import com.raldedex.ag.services.LocationDetectionService;
import com.raldedex.ag.utils.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.URLEncoder;

public class BootBroadcastReceiverTest extends AppTestCase {

	/** J33: after a boot with the location preference on, the repeating alarm takes a fix and saves it to the user on the server. */
	@Test
	public void bootLeadsToTheUsersLocationSavedOnTheServer() throws Exception {
		signUp(newPhoneNumber()).pause().stop().destroy();
		String me = ParseUser.getCurrentUser().getSessionToken();
		String myId = ParseUser.getCurrentUser().getObjectId();
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// a reboot clears the alarms
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			alarms.cancel(alarm.operation);
		// With takeUserLocation on, the boot is expected to set up the repeating alarm.
		PreferenceUtils.getSingletonObject(app).SaveBooleanToSharedPrefs("takeUserLocation", true);

		// setPackage makes the broadcast explicit to this app.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		advance(0);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
		// Sending the alarm's operation acts as the alarm going off.
		alarm.operation.send();
		advance(0);
		// Started services are taken in order, skipping any until LocationDetectionService.
		Intent start = shadowOf(app).getNextStartedService();
		while (!start.getComponent().getClassName().equals(LocationDetectionService.class.getName()))
			start = shadowOf(app).getNextStartedService();
		// The service is created and started with the captured intent.
		Robolectric.buildService(LocationDetectionService.class, start).create().startCommand(0, 1);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.0853);
		fix.setLongitude(34.7818);
		// Accuracy 12 is checked on the saved row; the time is set to now so the location is
		// current.
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// A Parse where clause matching rows whose user pointer is this user.
		String mine = URLEncoder.encode(new JSONObject().put("user", pointer("_User", myId)).toString(), "UTF-8");
		waitFor("the location on the server", () -> {
			try {
				JSONObject user = rest("GET", "users/me", me, null);
				JSONArray rows = rest("GET", "classes/UserLocations?where=" + mine, me, null).getJSONArray("results");
				// Only one location row is expected, so a second save of the same location fails
				// the check.
				return user.has("lastLocation") && user.getJSONObject("lastLocation").getDouble("latitude") == 32.0853
						&& rows.length() == 1 && rows.getJSONObject(0).getDouble("location_accuracy") == 12;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// GPS_PROVIDER is the string "gps", which the user's provider field must hold.
		assertEquals("gps", rest("GET", "users/me", me, null).getString("provider"));
	}
}
