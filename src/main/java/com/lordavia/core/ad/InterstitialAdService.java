/*
 * Contract for interstitial ads: set them up, show them, and keep listeners told when the load
 * state changes and when an ad opens or closes.
 */
package com.lordavia.core.ad;

/**
 * 插页广告服务
 */
public interface InterstitialAdService {
    void initAd();

    void showAd();

    /**
     * 加载好就展示，没加载好就等加载好再展示
     */
    void showLoadCompleteedAD();

    void registerInterstitialAdListener(InterstitialListener listener);

    void removeInterstitialAdListener(InterstitialListener listener);

    interface InterstitialListener {
        void onLoadStateChanged(boolean loaded);

        void onAdClosed();

        void onAdOpened();
    }
}
