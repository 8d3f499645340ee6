package com.google.android.gms.ads;

import android.content.Context;

/** Plain stand-in of the AdMob SDK's banner AdView (see BaseAdView). */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
