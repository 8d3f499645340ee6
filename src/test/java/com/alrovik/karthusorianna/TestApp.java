package com.alrovik.karthusorianna;

import android.support.v4.content.LocalBroadcastManager;

import com.alrovik.karthusorianna.ads.BannerAdManager;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.media.VideoThumbnailManager;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.lordavia.common.reward.manager.CouponManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test starts it. Robolectric keeps static fields from one test to the next, while a
 * device starts each process afresh: the singletons, which hold the application, its receivers and
 * views, are dropped before the app sets them up again.
 */
public class TestApp extends ElectronicMusicPadsApp {
    @Override
    public void onCreate() {
        // The broadcast manager singleton holds the previous test's application and receivers.
        // Clearing it keeps old receivers from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (Class<?> c : new Class<?>[]{InterstitialAdManager.class, NativeAdManager.class, BannerAdManager.class,
                PadManager.class, CouponManager.class, VideoThumbnailManager.class}) {
            // Each listed class needs a static field named exactly "instance". If one is renamed,
            // every test fails here.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // The singletons are cleared first, so super.onCreate builds new ones bound to this
        // application.
        super.onCreate();
    }
}
