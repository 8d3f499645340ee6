package com.facebook;

import android.content.Context;

/** Plain stand-in of the Facebook SDK's FacebookSdk: Facebook cannot be reached here, so there is nothing to set up. */
public final class FacebookSdk {
    public static synchronized void sdkInitialize(Context applicationContext) {
    }
}
