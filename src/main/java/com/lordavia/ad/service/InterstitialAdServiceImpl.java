/*
 * Manages one AdMob interstitial: it creates the ad once, keeps it loaded, shows it on request and
 * reports load, open and close events to registered listeners. initAd must run first, because
 * createAd is what sets adObject and adRequest; the ad calls in showAd and refreshLoadState are
 * skipped until then. The adLoaded flag holds the last known load state and is sent to listeners
 * on each load event. showWhenLoaded lets a show request wait for the next successful load.
 */
package com.lordavia.ad.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lordavia.core.ad.InterstitialAdService;

import java.util.Vector;

/**
 * 插页广告类
 */
public class InterstitialAdServiceImpl implements InterstitialAdService {


    private AdRequest adRequest;
    private final String adUnitId;
    private Object adObject;//admob
    private Context context;
    private boolean adCreated = false;//广告对象是否初始化过
    private Handler handler = new Handler(Looper.getMainLooper());//主线程
    /**
     * 监听是否加载广告
     */
    private Vector<InterstitialAdService.InterstitialListener> adListeners = new Vector<>();
    /**
     * 是否加载成功
     */
    private boolean adLoaded = false;


    public InterstitialAdServiceImpl(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * 确保一个广告的存在
     */
    private void ensureAdCreated() {
        // Keeps createAd from running twice, so only one ad object and listener are ever built.
        if (adCreated) {
            //已经初始化了广告对象
        } else {
            createAd();
        }
    }

    private void createAd() {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d("InterstitialAdService", "onAdLoaded");
                //改为加载成功状态
                adLoaded = true;
                //通知监听者加载状态
                notifyLoadChanged();//有加载成功了的
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                Log.i("InterstitialAdService", String.format("InterstitialAd onAdFailedToLoad (%s)", "errorCode:" + i));
                adLoaded = false;
                notifyLoadChanged();//有加载失败了的

                //8秒后再尝试刷新一次
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // refreshLoadState requests a new load unless the ad already reports it is
                        // loaded.
                        refreshLoadState();
                    }
                }, 8000);
            }

            @Override
            public void onAdClosed() {
                // A shown interstitial is used up, so loading of the next one starts before
                // listeners learn of the close.
                refreshLoadState();//是刷新状态，去得到本插页广告是否已经是加载好了
                notifyAdClosed();
            }

            @Override
            public void onAdOpened() {
                notifyAdOpened();
            }
        });
        interstitialAd.setAdUnitId(adUnitId);
        // This request is built once and reused for every later loadAd call.
        adRequest = new AdRequest.Builder().build();
        adObject = interstitialAd;
        adCreated = true;
    }

    /**
     * 通知有加载变化了
     */
    private void notifyLoadChanged() {
        for (InterstitialAdService.InterstitialListener listener : adListeners
                ) {
            listener.onLoadStateChanged(adLoaded);
        }
        //如果标记了加载好后展示，就再判断下是否已经加载好了。
        if (showWhenLoaded && adLoaded) {
            // For example, showLoadCompleteedAD sets the flag and onAdLoaded later sets adLoaded
            // to true. Listeners get true, the flag is cleared, and showAd shows the ad and calls
            // back here with adLoaded false, so the nested call ends without showing again.
            showWhenLoaded = false;//已经要在show了，
            showAd();//内部去重置adLoaded状态
        }
    }

    private void notifyAdClosed() {
        for (InterstitialAdService.InterstitialListener listener : adListeners
                ) {
            listener.onAdClosed();
        }
    }

    private void notifyAdOpened() {
        for (InterstitialAdService.InterstitialListener listener : adListeners
                ) {
            listener.onAdOpened();
        }
    }

    @Override
    public void showAd() {
        if(adObject instanceof InterstitialAd){
            InterstitialAd interstitialAd = (InterstitialAd) adObject;
            if(interstitialAd.isLoaded()){
                interstitialAd.show();
            }
        }
        // adLoaded is cleared even when nothing was shown, so listeners always hear false after a
        // show request.
        adLoaded = false;
        notifyLoadChanged();//更新广告加载状态
    }

    @Override
    public void initAd() {
        ensureAdCreated();
        //然后去刷新下状态，看是否全新创建后已经加载成功了
        refreshLoadState();
    }

    /**
     * 去刷新下状态，看是否已经加载成功了，或者是否需要加载广告
     * 防止是新创建的没有广告状态
     */
    private void refreshLoadState() {
        if(adObject instanceof InterstitialAd){
            InterstitialAd interstitialAd = (InterstitialAd) adObject;
            if(interstitialAd.isLoaded()){
                //已经加载完成，本地标记下，并通知给监听者
                adLoaded = true;
                //通知监听者加载状态
                for (InterstitialAdService.InterstitialListener listener : adListeners
                        ) {
                    // Listeners are told directly here rather than through notifyLoadChanged, so a
                    // pending showWhenLoaded is not acted on from this path.
                    listener.onLoadStateChanged(adLoaded);
                }
            }else{
                interstitialAd.loadAd(adRequest);//没有加载再次去请求广告
            }
        }
    }

    /**
     * Returns the local flag, which the load callbacks and refreshLoadState set and showAd and
     * closeAd clear. It can differ from the ad's own isLoaded.
     */
    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Only resets the flag and notifies listeners. The ad object and any pending show request stay
     * as they are.
     */
    public void closeAd() {
        //通知外部一下广告关闭状态
        adLoaded = false;
        for (InterstitialAdService.InterstitialListener listener : adListeners
                ) {
            listener.onLoadStateChanged(adLoaded);
        }
    }

    @Override
    public void registerInterstitialAdListener(InterstitialAdService.InterstitialListener listener) {
        // Adding the same listener twice makes it receive every event twice.
        adListeners.add(listener);
    }

    @Override
    public void removeInterstitialAdListener(InterstitialAdService.InterstitialListener listener) {
        adListeners.remove(listener);
    }

    /**
     * 标记是否加载完成后需要调用show
     */
    private boolean showWhenLoaded = false;

    /**
     * 如果加载完成就调用show
     */
    @Override
    public void showLoadCompleteedAD() {
        // With no ad loaded, the request is remembered, and notifyLoadChanged carries it out on
        // the next successful load. Repeated calls only set the same flag.
        if(adLoaded){
            showAd();
        }else{
            //标记下，加载好了再展示
            showWhenLoaded = true;
        }
    }
}
