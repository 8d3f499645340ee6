package com.google.android.gms.common;

/** Plain stand-in of Google Play services' ConnectionResult: the two codes the app uses. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
