/*
 * Contract for native ads: items are registered with addInitAd, and getAdView returns a view while
 * its listener hears of either a loaded view or a failure.
 */
package com.lordavia.core.ad;

import android.view.View;

import com.lordavia.core.ad.item.NativeAdItem;

/**
 * 原生广告服务
 */
public interface NativeAdService {
    void addInitAd(NativeAdItem nativeAd);

    View getAdView(NativeAdItem nativeAd, AdListener2 listener);

    interface AdListener2 {
        void onAdLoaded(View adView);

        void onAdFailed();
    }
}
