/*
 * Creates banner ad views for callers: each call to createBannerAdView returns a new
 * LordaViaBannerAdView built from the passed context, size code and ad unit id.
 */
package com.lordavia.ad.service;

import android.content.Context;

import com.lordavia.core.ad.BannerAdFactory;
import com.lordavia.core.ad.BannerAdViewBase;

/**
 * 横幅广告service实现类
 */
public class BannerAdService implements BannerAdFactory {


    private boolean testMode;
    private Context context;

    public BannerAdService(Boolean testMode, Context context) {
        this.context = context;
        this.testMode = testMode;
    }


    /**
     * 构造横幅广告view
     * @param context  有页面就需要有对应的context
     * @param adSize
     * @param adUnitId
     * @return
     */
    @Override
    public BannerAdViewBase createBannerAdView(Context context, int adSize, String adUnitId) {
        // adSize is a code that LordaViaBannerAdView maps to an AdMob size; for example, 1 gives
        // LARGE_BANNER.
        return new LordaViaBannerAdView(context, adSize, adUnitId);
    }


}
