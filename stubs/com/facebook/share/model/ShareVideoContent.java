package com.facebook.share.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Plain stand-in of the Facebook SDK's ShareVideoContent: holds and parcels the video. */
public final class ShareVideoContent extends ShareContent {
    /**
     * Only the video is held and parcelled; the SDK's class also carries a title, description and
     * preview photo.
     */
    private final ShareVideo video;

    private ShareVideoContent(ShareVideo video) {
        this.video = video;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(video, flags);
    }

    public static final Parcelable.Creator<ShareVideoContent> CREATOR = new Parcelable.Creator<ShareVideoContent>() {
        @Override
        public ShareVideoContent createFromParcel(Parcel in) {
            return new ShareVideoContent((ShareVideo) in.readParcelable(ShareVideo.class.getClassLoader()));
        }

        @Override
        public ShareVideoContent[] newArray(int size) {
            return new ShareVideoContent[size];
        }
    };

    public static final class Builder {
        private ShareVideo video;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video);
        }
    }
}
