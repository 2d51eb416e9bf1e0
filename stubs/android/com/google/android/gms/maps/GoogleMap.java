// Stand-in for the Google Maps v2 GoogleMap: draws nothing; keeps its markers, camera position,
// my-location and listeners, and reports camera and location changes to them.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private boolean mMyLocationEnabled;
	private Location mMyLocation;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	/**
	 * The last location given to setMyLocation, or null until one is known.
	 */
	public Location getMyLocation() {
		return mMyLocation;
	}

	/**
	 * Stands in for a location fix of the device: keeps it and reports it to the listener.
	 */
	public void setMyLocation(Location location) {
		mMyLocation = location;
		if (mOnMyLocationChangeListener != null) mOnMyLocationChangeListener.onMyLocationChange(location);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * The markers on the map, as a user sees them.
	 */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	/**
	 * Stands in for a tap on a marker's info window: reports it to the listener.
	 */
	public void clickInfoWindow(Marker marker) {
		if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(marker);
	}

	public void clear() {
		mMarkers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update);
	}

	public void animateCamera(CameraUpdate update) {
		changeCamera(update);
	}

	/**
	 * Moves the camera at once and reports the new position on the main looper, as a real map
	 * reports it after the move, to the listener registered by then.
	 */
	private void changeCamera(CameraUpdate update) {
		final CameraPosition position = new CameraPosition(update.mTarget,
				update.mZoom == null ? mCameraPosition.zoom : update.mZoom);
		mCameraPosition = position;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mOnCameraChangeListener != null) mOnCameraChangeListener.onCameraChange(position);
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}
}
