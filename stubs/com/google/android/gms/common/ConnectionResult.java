package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' connection result codes: only the one the app compares with.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
