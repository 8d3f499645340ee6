/*
 * Shared setup and helpers for the drawer-based tests. A before-each hook resets and counts opened
 * interstitials. There are shortcuts for the application and the main looper, a way to start
 * MainActivity with its sounds loaded, helpers to open the settings drawer, and a way to read the
 * next started intent. Subclasses inherit the Robolectric runner annotation.
 */
package com.alrovik.karthusorianna.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.lordavia.core.ad.InterstitialAdService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Base of the settings, purchase, ad and share tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class DrawerScreens {
    /**
     * The field is static so static helpers and anonymous listeners can reach it. It is set back
     * to zero before every test.
     */
    public static int opened;

    /** Counts the interstitials shown (the app, see TestApp, is set up afresh for each test). */
    @Before
    public void countAds() {
        opened = 0;
        // TestApp has already dropped the old InterstitialAdManager, so this listener goes onto a
        // fresh instance and no listener from an earlier test can add to the count.
        InterstitialAdManager.getInstance().registerInterstitialAdListener(new InterstitialAdService.InterstitialListener() {
            public void onLoadStateChanged(boolean loaded) { }
            public void onAdClosed() { }
            public void onAdOpened() { opened++; }
        });
        idle();
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }

    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    public static MainActivity main() {
        // Sounds are loaded first so MainActivity finds its pads, as it does when started after
        // the splash screen.
        PadManager.getInstance().loadSounds(app());
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        return m;
    }

    /** Drawer animations run in computeScroll, that is while drawing. */
    public static void settle(Activity a) {
        // A 1x1 canvas is enough, because drawing here only serves to run computeScroll.
        Canvas c = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Forty rounds of 20 ms give the drawer 800 ms of virtual time to finish moving.
        for (int i = 0; i < 40; i++) {
            a.getWindow().getDecorView().draw(c);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Opens the drawer with the settings button; returns the settings view. */
    public static View drawer(MainActivity m) {
        m.findViewById(R.id.setting).performClick();
        settle(m);
        // The settings view is the drawer pane with the id menu.
        return m.findViewById(R.id.menu);
    }

    public static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
