package com.google.android.gms.ads;

/** Plain stand-in of the AdMob SDK's AdRequest: the stand-in ads need no request options. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
