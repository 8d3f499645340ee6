/*
 * Abstract LinearLayout for banner ads, so callers can load, pause, resume, resize and destroy any
 * banner through one type.
 */
package com.lordavia.core.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 横幅广告view的基类
 */
public abstract class BannerAdViewBase extends LinearLayout {

    public BannerAdViewBase(Context context) {
        super(context);
    }

    public BannerAdViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void loadAd();

    public abstract void destroy();

    public abstract void pause();

    public abstract void resume();

    /**
     * Each subclass decides what the int size code means.
     */
    public abstract void setAdSize(int adSize);
}
