/*
 * Callback that receives a place's formatted address and its coordinates.
 */
package com.raldedex.ag.utils.placesAPI;

import com.google.android.gms.maps.model.LatLng;

public interface OnLatLngExtractedFromReference {
	public void action(String address, LatLng latLng);
}
