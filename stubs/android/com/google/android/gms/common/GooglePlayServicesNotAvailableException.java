// Stand-in for the Google Play services GooglePlayServicesNotAvailableException: thrown when the
// services are missing (the stand-ins never throw it).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
