package com.facebook.share.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Plain stand-in of the Facebook SDK's ShareVideo: holds and parcels the video's local Uri. */
public final class ShareVideo implements Parcelable {
    /**
     * Only the local Uri is held, with no ShareMedia base class as in the SDK.
     */
    private final Uri localUrl;

    private ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(localUrl, flags);
    }

    public static final Parcelable.Creator<ShareVideo> CREATOR = new Parcelable.Creator<ShareVideo>() {
        @Override
        public ShareVideo createFromParcel(Parcel in) {
            return new ShareVideo((Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public ShareVideo[] newArray(int size) {
            return new ShareVideo[size];
        }
    };

    public static final class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
