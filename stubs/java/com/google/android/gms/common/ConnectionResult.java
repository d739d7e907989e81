package com.google.android.gms.common;

/**
 * Stand-in for Play services' result codes (a host program of the device): only the code the app reads.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
