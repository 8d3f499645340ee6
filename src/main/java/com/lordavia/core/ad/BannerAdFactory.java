/*
 * Builds a banner ad view for a size code and an ad unit id.
 */
package com.lordavia.core.ad;

import android.content.Context;

/**
 * 横幅广告view的工厂
 */
public interface BannerAdFactory {
    BannerAdViewBase createBannerAdView(Context context, int adSize, String adUnitId);
}
