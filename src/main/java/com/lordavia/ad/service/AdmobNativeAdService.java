/*
 * Loads AdMob native express ads for a list of NativeAdItem entries and hands each finished view
 * to the caller that asked for it. Every item keeps its own state: a loading flag, the last loaded
 * view and at most one waiting listener. getAdView either returns a cached view at once or parks
 * the listener. The loadAd callbacks fill the cache, notify and clear the listener, and then start
 * the next load or retry after a failure.
 */
package com.lordavia.ad.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.lordavia.core.ad.DeviceUtils;
import com.lordavia.core.ad.item.NativeAdItem;
import com.lordavia.core.ad.NativeAdService;

import java.util.ArrayList;
import java.util.List;

/**
 * admob 原生广告
 *
 * 优先显示缓存的广告，如果没有缓存广告，则启用加载接口的广告
 * 加载完时优先通知外界。
 */
public class AdmobNativeAdService implements NativeAdService {
    /**
     * 是否是test模式
     */
    private final boolean testMode;
    private Context context;

    public AdmobNativeAdService(Boolean testMode, Context context) {
        this.testMode = testMode;
        this.context = context;
    }

    /**
     * 用主线程Handler，因为此handler只运行在主线程中
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 已加入的广告参数
     */
    private List<NativeAdItem> ads = new ArrayList<NativeAdItem>();

    /**
     * 先缓存一个广告对象
     * @param nativeAd
     */
    @Override
    public void addInitAd(NativeAdItem nativeAd) {
        // Lookup uses NativeAdItem equality, so a duplicate item is ignored and starts no second
        // load. A new item is preloaded with no listener, so its view is only cached.
        if(!ads.contains(nativeAd)){
            ads.add(nativeAd);
            loadAd(nativeAd);
        }
    }


    @Override
    public View getAdView(NativeAdItem adParameterItem, NativeAdService.AdListener2 listener) {
        if(ads.contains(adParameterItem)){//包含了已经加载过，
            // The instance already in the list is used rather than the passed one, so its cached
            // view and loading flag carry over.
            NativeAdItem adParameterItemCache = ads.get(ads.indexOf(adParameterItem));//尝试找出实例
            View view = adParameterItemCache.getAdView();
            // Starts a refresh so the next caller gets a new view. loadAd returns at once if a
            // load is already running.
            loadAd(adParameterItemCache);//继续加载
            if(view!=null){
                return view;
            }else{
                // The listener is kept only when no view is ready. A caller that gets a view back
                // receives no callback.
                adParameterItemCache.setListener(listener);//待监听返回广告view
            }

        }else{//加入的是一个新的广告
            adParameterItem.setListener(listener);
            ads.add(adParameterItem);//先加入到所有集合中
            loadAd(adParameterItem);
        }
        return null;
    }




    public void removeLordaviaNativeADListener(NativeAdItem nativeAd){
        nativeAd.setListener(null);
    }



    /**
     * 加载一个AD
     * @param nativeAd
     */
    private void loadAd(final NativeAdItem nativeAd){
        // The loading flag allows one request per item at a time. Both callbacks clear it, so each
        // finished load allows the next one.
        if(nativeAd.isLoading()){//如果在加载中，这不处理
            return;
        }
        nativeAd.setLoading(true);//是正在加载中

        // Each load builds a fresh NativeExpressAdView from the item's width and height. The
        // cached view is replaced only when this new view loads.
        final NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdSize(new AdSize(nativeAd.getAdWidth(), nativeAd.getAdHeight()));
        adView.setAdUnitId(nativeAd.getAdUnitId());

        AdRequest.Builder builder = new AdRequest.Builder();
        if(testMode){
            builder=builder.addTestDevice(DeviceUtils.getTestDeviceId(context));
        }
        AdRequest adRequest =builder.build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if(nativeAd.getListener()!=null) {
                    nativeAd.getListener().onAdFailed();//通知加载失败，之后重新加载
                }
                nativeAd.setListener(null);//任何加载完都去掉listener
                nativeAd.setLoading(false);//表明加载结束

                nativeAd.setAdView(null);//清空缓存的广告view
                Log.w("AdmobNativeAdService","onAdFailedToLoad error:"+i);
                // Retries the same item 8000 ms later, through the main-looper handler, for as
                // long as loads keep failing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd(nativeAd);//继续加载
                    }
                },8000);

            }
            @Override
            public void onAdLoaded() {
                Log.d("AdmobNativeAdService","onAdLoaded  adParameter:"+nativeAd);
                super.onAdLoaded();

                nativeAd.setAdView(adView);//加载完成了
                //获取到一广告，就去通知


                if(nativeAd.getListener()!=null) {
                    nativeAd.getListener().onAdLoaded(nativeAd.getAdView());
                    nativeAd.setListener(null);
                    nativeAd.setLoading(false);//表明加载结束
                    loadAd(nativeAd);//继续加载
                }else{//无监听者，不再继续刷新
                    nativeAd.setLoading(false);//表明加载结束
                }
            }
        });
        adView.loadAd(adRequest);//调用加载广告接口了
    }



}
