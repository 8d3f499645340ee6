/*
 * Tests the ad managers and the ad service classes beneath them. It covers when interstitials
 * show, when the remove-ad dialog follows a closed one, and how the no-ad expiry and the remove-ad
 * purchase block banner and native ads. It also covers the native ad cache, the interstitial
 * service's events and the banner view's size codes. Shown interstitials are counted in the opened
 * field, which DrawerScreens resets and listens for before each test. Preferences are written with
 * commit so the managers read the new values at once.
 */
package com.alrovik.karthusorianna.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.settings.DrawerScreens;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.lordavia.ad.service.AdmobNativeAdService;
import com.lordavia.ad.service.BannerAdService;
import com.lordavia.ad.service.InterstitialAdServiceImpl;
import com.lordavia.ad.service.LordaViaBannerAdView;
import com.lordavia.core.ad.InterstitialAdService;
import com.lordavia.core.ad.NativeAdService;
import com.lordavia.core.ad.item.NativeAdItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

public class AdsTest extends DrawerScreens {
    /**
     * These are the app's default preferences, reopened before each test because TestApp builds a
     * new application for every test.
     */
    SharedPreferences prefs;

    @Before
    public void prefs() { prefs = app().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE); }

    @Test
    public void twelfthScreenShowsInterstitialWhoseCloseOffersRemoveAd() {
        // Presets the stored page-switch count to 12, so the count made while MainActivity starts
        // triggers an interstitial.
        prefs.edit().putInt(PreferenceKeys.showPageSwitchAdKey, 12).commit();
        MainActivity m = main();
        assertEquals(1, opened);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(m.getString(R.string.remove_ad_forever), ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        // OK on the remove-ad dialog starts a purchase, and with billing not paid nothing is
        // stored.
        d.findViewById(R.id.butOK).performClick();
        idle();
        assertFalse(prefs.contains("KEY_IS_BUY_REMOVE_AD"));
    }

    @Test
    public void countAndShowAdThresholdsAndPurchaseGate() {
        InterstitialAdManager im = InterstitialAdManager.getInstance();
        // Without the commented flag, twelve counts are needed: the ad opens only after the
        // twelfth.
        for (int i = 1; i <= 12; i++) {
            assertEquals(0, opened);
            im.countAndShowAd();
            idle();
        }
        assertEquals(1, opened);
        // Once the commented flag is set, the next ad is expected after seven more counts.
        prefs.edit().putBoolean(PreferenceKeys.commentedKey, true).commit();
        for (int i = 1; i <= 7; i++) {
            assertEquals(1, opened);
            im.countAndShowAd();
            idle();
        }
        assertEquals(2, opened);
        // With remove-ad bought, neither counting nor a direct showAd call opens an ad.
        prefs.edit().putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        for (int i = 1; i <= 7; i++) {
            im.countAndShowAd();
            im.showAd();
        }
        idle();
        assertEquals(2, opened);
    }

    @Test
    public void removeAdDialogOnFirstCloseThenEverySixth() {
        MainActivity m = main();
        String shown = "";
        // Makes thirteen calls and dismisses the dialog each time. The expected string records the
        // calls that showed it: the first, then every sixth after that.
        for (int i = 1; i <= 13; i++) {
            InterstitialAdManager.getInstance().maybeShowRemoveAdDialog(m);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                shown += i + " ";
                d.dismiss();
                idle();
            }
        }
        assertEquals("1 7 13 ", shown);
    }

    @Test
    public void bannerAndNativeAdGates() {
        BannerAdManager b = BannerAdManager.getInstance();
        NativeAdManager n = NativeAdManager.getInstance();
        // With no gate set, the banner manager returns the library's banner view and the native
        // manager has a tall ad ready.
        assertTrue(b.createBannerAdView(app(), 0, "id") instanceof LordaViaBannerAdView);
        assertNotNull(n.getAdView(NativeAdManager.tallAdSize, null));
        assertNotNull(n.getAdView(NativeAdManager.fixedTallAdSize, null)); // preloaded as well
        // A no-ad expiry one minute ahead suppresses banners and tall native ads, while the short
        // fixed size is still served.
        prefs.edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + 60000).commit();
        assertNull(b.createBannerAdView(app(), 0, "id"));
        assertNull(n.getAdView(NativeAdManager.tallAdSize, null));
        assertNotNull(n.getAdView(NativeAdManager.fixedShortAdSize, null));
        // An expiry already in the past lifts that gate again.
        prefs.edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() - 1).commit();
        assertNotNull(b.createBannerAdView(app(), 0, "id"));
        assertNotNull(n.getAdView(NativeAdManager.tallAdSize, null));
        // The remove-ad purchase blocks even the short fixed size.
        prefs.edit().putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        assertNull(b.createBannerAdView(app(), 0, "id"));
        assertNull(n.getAdView(NativeAdManager.fixedShortAdSize, null));
    }

    @Test
    public void nativeAdCacheHandsLateViewAndRetriesAfterEightSeconds() throws Exception {
        // The service is used directly, without the manager, so its cache starts empty.
        AdmobNativeAdService s = new AdmobNativeAdService(false, app());
        final View[] late = new View[1];
        NativeAdItem item = new NativeAdItem("u", 280, 80);
        // The first request misses the cache and returns null; the view arrives later through the
        // listener once the looper runs.
        assertNull(s.getAdView(item, new NativeAdService.AdListener2() {
            public void onAdLoaded(View v) { late[0] = v; }
            public void onAdFailed() { }
        }));
        idle();
        assertNotNull(late[0]);
        // A new item with the same unit and size is served from the cache, but one with a
        // different height is not.
        assertNotNull(s.getAdView(new NativeAdItem("u", 280, 80), null));
        assertNull(s.getAdView(new NativeAdItem("u", 280, 132), null));
        idle();

        // The listener is a private field of the SDK base class, so reflection fetches it to
        // simulate a load failure.
        Field f = BaseAdView.class.getDeclaredField("adListener");
        f.setAccessible(true);
        ((AdListener) f.get(item.getAdView())).onAdFailedToLoad(0);
        assertNull(item.getAdView());
        // Uses virtual time: there is no view after 7.9 s but a reloaded one after 8.1 s, so the
        // retry delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(item.getAdView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull(item.getAdView());
    }

    @Test
    public void interstitialKeepsLoadStateAndShowsWhenLoadedIfAsked() {
        InterstitialAdServiceImpl s = new InterstitialAdServiceImpl(app(), "id");
        final StringBuilder ev = new StringBuilder();
        s.registerInterstitialAdListener(new InterstitialAdService.InterstitialListener() {
            public void onLoadStateChanged(boolean loaded) { ev.append(loaded).append(' '); }
            public void onAdClosed() { ev.append("closed "); }
            public void onAdOpened() { ev.append("opened "); }
        });
        // Asks to show before loading starts. The expected events are load state true, then false
        // when the ad is shown, then opened, closed, and true again as the next ad loads.
        s.showLoadCompleteedAD();
        s.initAd();
        idle();
        assertEquals("true false opened closed true ", ev.toString());
        assertTrue(s.isAdLoaded());
    }

    /**
     * Loads the banner, then reads the size box two levels down and converts its layout size from
     * pixels back to dp by dividing by the density and rounding. For example, 600 px at density 2
     * gives 300.
     */
    static String size(View banner) {
        ((LordaViaBannerAdView) banner).loadAd();
        idle();
        View box = ((ViewGroup) ((ViewGroup) banner).getChildAt(0)).getChildAt(0);
        float dp = app().getResources().getDisplayMetrics().density;
        return Math.round(box.getLayoutParams().width / dp) + "x" + Math.round(box.getLayoutParams().height / dp);
    }

    @Test
    public void bannerViewMapsSizeCodesAlsoFromLayoutAttribute() {
        // The size code comes from the adMobSize attribute, and code 2 is expected to give
        // 300x250.
        LordaViaBannerAdView fromLayout = new LordaViaBannerAdView(app(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adMobSize, "2").addAttribute(R.attr.adUnitId, "unit").build());
        assertEquals("unit", ((AdView) fromLayout.getChildAt(0)).getAdUnitId());
        assertEquals("300x250", size(fromLayout));
        BannerAdService s = new BannerAdService(false, app());
        // Codes 4 and 7 give other sizes, and an unknown code such as 99 falls back to 320x50.
        assertEquals("728x90", size(s.createBannerAdView(app(), 4, "id")));
        assertEquals("320x100", size(s.createBannerAdView(app(), 7, "id")));
        assertEquals("320x50", size(s.createBannerAdView(app(), 99, "id")));
    }
}
