/*
 * Pairs a native ad's unit id and dp size, which fix its identity, with mutable request state: a
 * loading flag, a cached view and a listener. Equality and hashing use only the three fixed
 * values, so two items built with the same id and size count as one key, whatever their state.
 */
package com.lordavia.core.ad.item;

import android.view.View;

import com.lordavia.core.ad.NativeAdService;

/**
 * 原生广告参数：广告id和尺寸(dp)，以及缓存的广告view和监听
 * equals/hashCode 只看 id 和尺寸
 */
public class NativeAdItem {
    private final String adUnitId;
    private final int adWidth;
    private final int adHeight;
    /**
     * Changing these fields never changes equals or hashCode, so an item can still be found in a
     * hash set or map after it is updated.
     */
    private boolean loading;
    private View adView;
    private NativeAdService.AdListener2 listener;

    public NativeAdItem(String adUnitId, int width, int height) {
        this.adUnitId = adUnitId;
        this.adWidth = width;
        this.adHeight = height;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public View getAdView() {
        return adView;
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public NativeAdService.AdListener2 getListener() {
        return listener;
    }

    public void setListener(NativeAdService.AdListener2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NativeAdItem)) {
            return false;
        }
        NativeAdItem other = (NativeAdItem) o;
        // A null unit id equals only another null id: (null, 300, 80) matches (null, 300, 80) but
        // not ("x", 300, 80).
        return adWidth == other.adWidth && adHeight == other.adHeight
                && (adUnitId == null ? other.adUnitId == null : adUnitId.equals(other.adUnitId));
    }

    @Override
    public int hashCode() {
        // A null id adds 0, matching how equals treats null; width and height are then mixed in
        // with the usual factor of 31.
        int result = adUnitId == null ? 0 : adUnitId.hashCode();
        result = 31 * result + adWidth;
        return 31 * result + adHeight;
    }
}
