package com.raldedex.ag.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.raldedex.ag.AppConfiguration;
import com.raldedex.ag.model.ModelData;
import com.raldedex.ag.model.ModelLogic;
import com.raldedex.ag.utils.GeneralUtils;
import com.raldedex.ag.utils.LoggingUtils;

/**
 * Bound service that collects a location fix and, once its timer fires, uploads the current best
 * fix to Parse and stops itself.
 */
public class LocationDetectionService extends Service {

	// Variables
	private final IBinder mBinder = new HUJILocationDetectionServiceLocalBinder();
	private ModelData mModelData;
	private ModelLogic mModelLogic;
	private LoggingUtils loggingUtils;
	private AppConfiguration mAppConfiguration;
	Handler locationTimerHandler;
	private LocationManager manager;

	@Override
	public IBinder onBind(Intent intent) {
		loggingUtils.logD("");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		loggingUtils.logD("");
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mModelData = ModelData.getInstance();
		mModelLogic = ModelLogic.getInstance();
		loggingUtils = LoggingUtils.getSingletonObject();
		mAppConfiguration = AppConfiguration.getSingletonObject();

		loggingUtils.logD("");

		// register our listener
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);
		startGettingLocation();
	}

	@Override
	public void onDestroy() {
		stopGettingLocation();
		loggingUtils.logD("");
		super.onDestroy();
	}

	private void startGettingLocation() {
		loggingUtils.logD("");
		// first, lets check if we already have a location from on of the past
		// runs
		mModelData.setCurrentLocation(manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

		if (mModelData.getCurrentLocation() != null) {
			// the location might be too old, if so we will not use it
			long timeFromLocation = System.currentTimeMillis() - mModelData.getCurrentLocation().getTime();

			// 300000 ms is five minutes; an older cached network fix is dropped.
			if (timeFromLocation > 300000L) {
				mModelData.setCurrentLocation(null); // lets mark it as null so
														// we will not think we
														// have a location
				loggingUtils.logW("The last location is older than " + 300000L
						+ ", we will not use it");
			}
		}

		// in case we don't have one, we need to make sure someone in the app
		// doesn't have null, so we will put in an empty location
		if (mModelData.getCurrentLocation() == null)
			mModelData.setCurrentLocation(new Location(""));

		// register to GPS and NETWORK providers
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L,
				0.0F, listener);
		// Both providers feed one listener with zero time and distance limits, so every update
		// arrives; onDestroy removes it.
		manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,
				0.0F, listener);

	}

	LocationListener listener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			loggingUtils.logD("Prov: " + location.getProvider() + " Accu: " + location.getAccuracy() + " Lat: " + location.getLatitude() + " Lon: "
					+ location.getLongitude());

			// check if this location is better than our previous one
			if (GeneralUtils.isBetterLocation(location, mModelData.getCurrentLocation())) {
				mModelData.setCurrentLocation(location);
				loggingUtils.logD("Updating to the new location");
			} else
				loggingUtils.logD("Keeping the old location, the new one isn't good enough");

			// if accuracy is high enough, lets stop the process
			if (LocationManager.GPS_PROVIDER.equals(mModelData.getCurrentLocation().getProvider())) {

				// A GPS fix within 40 m ends the wait early. It only acts while a timer exists,
				// that is, after onStartCommand got a non-null intent.
				if (mModelData.getCurrentLocation().getAccuracy() <= 40.0F
						&& locationTimerHandler != null) {

					loggingUtils.logI("GPS location is accurate enough, we can stop the timer");

					// Removing the pending callback before posting with zero delay makes the
					// upload run once now instead of again after 30 s.
					locationTimerHandler.removeCallbacks(locationTimerHandlerRunnable);
					locationTimerHandler.postDelayed(locationTimerHandlerRunnable, 0);
				}
			} else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// if the user doesn't have a GPS location provider, check
				// for network
				if (mModelData.getCurrentLocation().getAccuracy() <= 1500.0F
						&& locationTimerHandler != null) {

					loggingUtils.logI("Network location is accurate enough, we can stop the timer");

					locationTimerHandler.removeCallbacks(locationTimerHandlerRunnable);
					locationTimerHandler.postDelayed(locationTimerHandlerRunnable, 0);
				}
			}
		}
	};

	private void stopGettingLocation() {
		loggingUtils.logD("");
		manager.removeUpdates(listener);
	}

	public class HUJILocationDetectionServiceLocalBinder extends Binder {
		public LocationDetectionService getService() {
			loggingUtils.logD("");
			// Return this instance of LocalService so clients can call public
			// methods
			return LocationDetectionService.this;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gets no timer, so the service stays alive without an upload until a real
		// start command arrives.
		if (intent == null)
			loggingUtils.logW("Intent is null, i think service is restarting");
		else {
			// there is an active intent so its actual start command
			if (!(locationTimerHandler == null ? false : true)) {
				loggingUtils.logD("Timer is not running - starting timer");
				// we can start the timer
				locationTimerHandler = new Handler();
				// Upload after 30000 ms (30 s) unless an accurate fix triggers it sooner.
				locationTimerHandler.postDelayed(locationTimerHandlerRunnable, 30000);
			} else
				loggingUtils.logD("Timer is alreadt running - waiting for it to end");
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Runnable locationTimerHandlerRunnable = new Runnable() {

		@Override
		public void run() {
			loggingUtils.logD("timer callback");

			// update the best recent accurate location to server
			if (mModelData.getCurrentLocation() != null) {
				loggingUtils.logI("got location");

				if (ModelData.getInstance().getMe() != null) {
					// get the user object and update it. save it as events so
					// will be able to go back in time
					ParseUser me = ModelData.getInstance().getMe();
					ParseGeoPoint thePoint = new ParseGeoPoint(mModelData.getCurrentLocation().getLatitude(), mModelData.getCurrentLocation().getLongitude());
					me.put("lastLocation", thePoint);
					me.put("locationAccuracy", mModelData.getCurrentLocation().getAccuracy());
					me.put("timeOfLocation", mModelData.getCurrentLocation().getTime());
					me.put("provider", mModelData.getCurrentLocation().getProvider());
					// saveEventually queues the save, so a missing network delays the upload
					// instead of failing it; the callback only logs.
					me.saveEventually(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								loggingUtils.logI("succussfuly updated location to parse");
							} else {
								loggingUtils.logE("error updating location to parse. with " + e.getMessage());
							}
						}
					});

					ParseObject userLocation = new ParseObject("UserLocations");
					userLocation.put("location", thePoint);
					userLocation.put("location_accuracy", mModelData.getCurrentLocation().getAccuracy());
					userLocation.put("location_provider", mModelData.getCurrentLocation().getProvider());
					userLocation.put("user", ModelData.getInstance().getMe());
					userLocation.saveEventually(new SaveCallback() {

						@Override
						public void done(ParseException e) {
							if (e == null) {
								loggingUtils.logI("succussfuly updated location to parse");
							} else {
								loggingUtils.logE("error updating location to parse. with " + e.getMessage());
							}
						}
					});

				}
				// Clearing the handler lets a later start command start a new timer. It is cleared
				// even when no user is signed in.
				locationTimerHandler = null; // lets make it null so in case some re
												// tries to start timer again
												// we will be able to like it
				stopSelf();
			}
		}
	};

}
