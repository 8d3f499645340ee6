package com.google.android.gms.ads;

/** Plain stand-in of the AdMob SDK's AdListener: callbacks with empty bodies. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
