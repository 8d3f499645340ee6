/*
 * Sets up process-wide services when the app starts and exposes shared helpers to the rest of the
 * code. onCreate starts the Facebook SDK and event logging, stores a main-thread Handler and the
 * application context in static fields, sets up the interstitial, native and banner ad managers,
 * starts analytics, and then builds the reward catalogue for the coupon manager. The static
 * getters and postToMainThread read state that exists only after onCreate has run. Worker tasks
 * share one fixed pool through getExecutor.
 */
package com.alrovik.karthusorianna.application;

import android.content.Context;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.ads.BannerAdManager;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.lordavia.common.reward.item.AppGroupItem;
import com.lordavia.common.reward.item.AppPromotionItem;
import com.lordavia.common.reward.item.FreeCouponItem;
import com.lordavia.common.reward.item.NoAdItem;
import com.lordavia.common.reward.item.RewardItem;
import com.lordavia.common.reward.item.ThankYouItem;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.common.reward.manager.CouponManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ElectronicMusicPadsApp extends MultiDexApplication {
    //可以创建的最大资源并行线程数量
    private static final int MAX_THREAD_NUM = 4;
    //全局线程池
    private static ExecutorService executor = Executors.newFixedThreadPool(MAX_THREAD_NUM);

    /**
     * Created in onCreate, which runs on the main thread, so this Handler is tied to the main
     * looper. It is null until then, so postToMainThread would throw NullPointerException if
     * called earlier.
     */
    private static Handler mainHandler;

    /**
     * Holds the Application itself and is null until onCreate assigns it, so callers of
     * getAppContext must run after startup.
     */
    private static Context appContext;
    /**
     * Starts true for each process, and only the three accessor methods below touch it. It is a
     * plain field that nothing stores, so it goes back to true on each restart.
     */
    private boolean adsEnabled = true;

    public static int version = 1;

    @Override
    public void onCreate() {
        super.onCreate();

        //facebook init
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        mainHandler = new Handler();
        // Must be set before setupRewardItems runs, because that method reads it back through
        // getAppContext.
        appContext = this;

        //自定义广告管理器开始
        InterstitialAdManager.getInstance().createAdService(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        InterstitialAdManager.getInstance().initAd();

        NativeAdManager.getInstance().createAdService(false, this);
        BannerAdManager.getInstance().createAdService(false, this);

        String appName = getAppName();
        // The app name read just above is passed along with a fixed channel label.
        AnalyticsTracker.getInstance().init(this, "", "version_google_play_free", appName);

        // Runs last, after appContext is assigned, because it passes getAppContext() to the coupon
        // manager.
        setupRewardItems();
    }

    /**
     * Builds an ordered reward list and registers it with CouponManager. The first entry is a
     * group header holding four app promotion items. After it come a free coupon, one-day and
     * one-week no-ad items, a thank-you item and a one-month no-ad item. The third constructor
     * argument (300, 10, 300, 5, 1000) differs for each entry and is passed through unchanged.
     */
    private void setupRewardItems() {
        //add coupon codes
        List<RewardItem> rewardItems = new ArrayList<>();
        AppGroupItem friendsHeader = new AppGroupItem(0, R.string.label_thank_you_in, 0);
        // The header is added first, and the four promotion items are attached to the header, not
        // to the top-level list.
        rewardItems.add(friendsHeader);
        AppPromotionItem item1 = new AppPromotionItem(R.drawable.ic_action_achievement, R.string.app_name_ringtone_cutter, 0);
        item1.setName(R.string.app_name_ringtone_cutter);
        item1.setDescription(R.string.app_desc_ringtone_cutter);
        item1.setIcon(R.drawable.app_ringtone_cutter);
        item1.setPackageName("com.sunnystudio.posstars");
        friendsHeader.addItem(item1);

        AppPromotionItem item2 = new AppPromotionItem(R.drawable.ic_action_achievement, R.string.app_name_screen_catcher, 0);
        item2.setName(R.string.app_name_screen_catcher);
        item2.setDescription(R.string.app_desc_screen_catcher);
        item2.setIcon(R.drawable.app_screen_catcher);
        item2.setPackageName("com.twithstudio.realjigsaw");
        friendsHeader.addItem(item2);

        AppPromotionItem item3 = new AppPromotionItem(R.drawable.ic_action_achievement, R.string.app_name_reverse_video_maker, 0);
        item3.setName(R.string.app_name_reverse_video_maker);
        item3.setDescription(R.string.app_desc_reverse_video_maker);
        item3.setIcon(R.drawable.app_reverse_video_maker);
        item3.setPackageName("com.mobile.bran.dariusfiora");
        friendsHeader.addItem(item3);

        AppPromotionItem item4 = new AppPromotionItem(R.drawable.ic_action_achievement, R.string.app_name_quick_toucher, 0);
        item4.setName(R.string.app_name_quick_toucher);
        item4.setDescription(R.string.app_desc_quick_toucher);
        item4.setIcon(R.drawable.app_quick_toucher);
        item4.setPackageName("com.jellygame.jellyblast");
        friendsHeader.addItem(item4);
        rewardItems.add(new FreeCouponItem(R.drawable.ic_action_achievement, R.string.label_free_coupon, 300));
        NoAdItem coupon = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_day, 10);
        // 24 * 3600 * 1000L is 86,400,000 ms, and the trailing L makes the final product a long.
        coupon.setDuration(24 * 3600 * 1000L);
        rewardItems.add(coupon);

        coupon = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_week, 300);
        coupon.setDuration(604800000L);
        rewardItems.add(coupon);

        ThankYouItem thankYouItem = new ThankYouItem(0, R.string.label_thank_you_in, 5);
        rewardItems.add(thankYouItem);

        coupon = new NoAdItem(R.drawable.ic_action_achievement, R.string.label_no_ad_one_month, 1000);
        coupon.setDuration(964130816L);
        rewardItems.add(coupon);

        // Hands over the whole list with a preference key and a fixed key name. Here
        // getAppContext() is this same Application object.
        CouponManager.getInstance().init(getAppContext(), PreferenceKeys.defaultKey, "KEY_COUPON_CODE", "", rewardItems);
    }

    //获取程序名
    private String getAppName() {
        return this.getString(R.string.app_name);
    }

    /**
     * This setter and unsetAdsEnabled only overwrite the flag, so repeated calls have no further
     * effect.
     */
    public void setAdsEnabled() {
        adsEnabled = true;
    }

    public boolean getAdsEnabled() {
        return adsEnabled;
    }

    public void unsetAdsEnabled() {
        adsEnabled = false;
    }


    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the one shared pool of four threads, created when the class loads. Tasks submitted
     * while all four are busy wait in the pool's queue.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * 将任务投递到主线程执行
     *
     * @param task 要执行的任务
     */
    public static void postToMainThread(Runnable task) {
        // Queues the task on the main looper and returns at once. The task runs later, after
        // anything already queued, even when called from the main thread.
        mainHandler.post(task);
    }
}
