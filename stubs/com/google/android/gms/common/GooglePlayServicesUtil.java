package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Plain stand-in of Google Play services' GooglePlayServicesUtil: Play services are not on this machine. */
public class GooglePlayServicesUtil {

    /**
     * Always reports SERVICE_MISSING, whatever the device has; the real call checks the installed
     * services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
                                        DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing on this device.")
                .setOnCancelListener(cancelListener)
                .create();
    }
}
