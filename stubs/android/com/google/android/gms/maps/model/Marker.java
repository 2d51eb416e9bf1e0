// Stand-in for the Google Maps v2 Marker: a marker added to the GoogleMap stand-in; the app uses
// it only as a map key.
package com.google.android.gms.maps.model;

public final class Marker {
}
