// Stand-in for the Google Maps v2 Marker: a marker added to the GoogleMap stand-in, with the title
// its options gave it; the app uses it as a map key.
package com.google.android.gms.maps.model;

public final class Marker {

	private final String mTitle;

	public Marker(MarkerOptions options) {
		mTitle = options.getTitle();
	}

	public String getTitle() {
		return mTitle;
	}
}
