/*
 * Wraps an AdMob AdView in a BannerAdViewBase so it can be placed from a layout file or created in
 * code. Both constructors first settle adSize and adUnitId, then call initView, which builds the
 * AdView from those values and adds it as a child. loadAd, pause, resume and destroy forward to
 * that AdView, and getAdMobSize turns the numeric size code into an AdMob AdSize.
 */
package com.lordavia.ad.service;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lordavia.core.ad.BannerAdViewBase;
import com.lordavia.ad.AdAttrIds;

/**
 * 横幅广告view
 */
public class LordaViaBannerAdView extends BannerAdViewBase {

    //admob广告类视图
    private View adView;
    private AdRequest adRequest;
    private int adSize;//尺寸为admob
    private String adUnitId;


    /**
     * layout文件必须使用命名空间
     * View（Context context， AttributeSet attrs）
     * 使用法
     * <com.lordavia.ad.service.LordaViaBannerAdView
     *      android:layout_width="wrap_content"
     *      android:layout_height="wrap_content"
     *      app:adMobSize="0"
     *      app:adUnitId="..." />
     */
    public LordaViaBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both attributes must be read before initView, because createAdView uses adSize and
        // adUnitId when it builds the AdView.
        TypedArray a = context.obtainStyledAttributes(attrs, AdAttrIds.Styleables.LordaViaBannerAdView);
        // Falls back to 0, which getAdMobSize maps to BANNER, when adMobSize is absent.
        adSize = a.getInt(AdAttrIds.Styleables.LordaViaBannerAdView_adMobSize, 0);
        // getString returns null when adUnitId is not set in the layout.
        adUnitId = a.getString(AdAttrIds.Styleables.LordaViaBannerAdView_adUnitId);
        // recycle returns the TypedArray to the system, so it must not be used after this.
        a.recycle();
        initView();
    }



    /**
     * 代码调用方式时才传入这三个参数
     * @param context
     * @param adSize
     * @param adUnitId
     */
    public LordaViaBannerAdView(Context context, int adSize, String adUnitId) {
        super(context);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        initView();
    }



    private void initView() {
        createAdView();
        addView(adView);
    }

    /**
     * 创建adView
     */
    private void createAdView() {
        AdView av = new AdView(getContext());
        av.setAdSize(getAdMobSize());
        av.setAdUnitId(adUnitId);
        // The request has no extra options and is reused on every loadAd call.
        adRequest = new AdRequest.Builder().build();
        // This listener only logs: a failed load gets no retry and no callback to the owner.
        av.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Lordavia", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                Log.i("Lordavia", String.format("onAdFailedToLoad (%s)", "errorCode:" + i));
            }
        });
        // The AdView fills the available width, takes its own height and is centred.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        av.setLayoutParams(layoutParams);
        av.setBackgroundResource(android.R.color.transparent);
        this.adView =av;
    }


    @Override
    public void loadAd() {
        // createAdView sets adView in both constructors; the instanceof test also skips a null
        // value.
        if(adView instanceof AdView){
            ((AdView)adView).loadAd(adRequest);
        }
    }

    @Override
    public void destroy() {
        if(adView instanceof AdView){
            ((AdView)adView).destroy();
        }
    }

    @Override
    public void pause() {
        if(adView instanceof AdView){
            ((AdView)adView).pause();
        }
    }

    @Override
    public void resume() {
        if(adView instanceof AdView){
            ((AdView)adView).resume();
        }
    }

    @Override
    public void setAdSize(int adSize) {
        // Only stores the code: getAdMobSize is read in createAdView during construction, so the
        // AdView already built keeps its size.
        this.adSize = adSize;
    }
    private AdSize getAdMobSize(){
        // Codes 0 to 7 map to AdMob sizes, with 6 repeating 2 and 7 repeating 1. For example, 5
        // gives SMART_BANNER, and any other value, such as 8, falls back to BANNER.
        switch (adSize) {
            case 0:
                return AdSize.BANNER;
            case 1:
                return AdSize.LARGE_BANNER;
            case 2:
                return AdSize.MEDIUM_RECTANGLE;
            case 3:
                return AdSize.FULL_BANNER;
            case 4:
                return AdSize.LEADERBOARD;
            case 5:
                return AdSize.SMART_BANNER;
            case 6:
                return AdSize.MEDIUM_RECTANGLE;
            case 7:
                return AdSize.LARGE_BANNER;
            default:
                return AdSize.BANNER;
        }
    }
}
