package com.facebook.share.model;

import android.os.Parcelable;

/** Plain stand-in of the Facebook SDK's ShareContent: the base of the content types, sent in an Intent. */
public abstract class ShareContent implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
