package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. It answers SUCCESS, so that the app's own
 * banner code runs with the stand-in AdView.
 */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
