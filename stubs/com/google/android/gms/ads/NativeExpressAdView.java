package com.google.android.gms.ads;

import android.content.Context;

/** Plain stand-in of the AdMob SDK's NativeExpressAdView (see BaseAdView). */
public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
