package com.facebook.share.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** Plain stand-in of the Facebook SDK's ShareLinkContent: holds and parcels the fields the app sets. */
public final class ShareLinkContent extends ShareContent {
    /**
     * Only these four fields are held and parcelled; the SDK's class also carries fields such as a
     * ref, a place id and people ids.
     */
    private final String contentDescription;
    private final String contentTitle;
    private final Uri imageUrl;
    private final Uri contentUrl;

    private ShareLinkContent(String contentDescription, String contentTitle, Uri imageUrl, Uri contentUrl) {
        this.contentDescription = contentDescription;
        this.contentTitle = contentTitle;
        this.imageUrl = imageUrl;
        this.contentUrl = contentUrl;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(contentDescription);
        out.writeString(contentTitle);
        out.writeParcelable(imageUrl, flags);
        out.writeParcelable(contentUrl, flags);
    }

    public static final Parcelable.Creator<ShareLinkContent> CREATOR = new Parcelable.Creator<ShareLinkContent>() {
        @Override
        public ShareLinkContent createFromParcel(Parcel in) {
            return new ShareLinkContent(in.readString(), in.readString(),
                    (Uri) in.readParcelable(Uri.class.getClassLoader()), (Uri) in.readParcelable(Uri.class.getClassLoader()));
        }

        @Override
        public ShareLinkContent[] newArray(int size) {
            return new ShareLinkContent[size];
        }
    };

    public static final class Builder {
        private String contentDescription;
        private String contentTitle;
        private Uri imageUrl;
        private Uri contentUrl;

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(contentDescription, contentTitle, imageUrl, contentUrl);
        }
    }
}
