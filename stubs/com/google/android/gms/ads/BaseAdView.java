package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Plain stand-in of the AdMob SDK's BaseAdView: a load reports onAdLoaded on the main thread and
 * shows a plain grey box marked "Ad" of the ad's size.
 */
public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private String adUnitId;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, no ad unit ID is required and no load ever fails.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    float dp = getResources().getDisplayMetrics().density;
                    TextView box = new TextView(getContext());
                    box.setText("Ad");
                    box.setGravity(Gravity.CENTER);
                    box.setBackgroundColor(Color.LTGRAY);
                    box.setTextColor(Color.DKGRAY);
                    int w = adSize.width < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : Math.round(adSize.width * dp);
                    // Any negative height gives 50 dp, where the SDK sizes a smart banner by
                    // screen height.
                    int h = Math.round((adSize.height < 0 ? 50 : adSize.height) * dp);
                    addView(box, new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void destroy() {
        removeAllViews();
    }

    public void pause() {
    }

    public void resume() {
    }
}
