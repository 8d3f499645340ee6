/*
 * Checks the rows of the settings drawer. Each row records a flag, starts an activity or view
 * intent, opens a dialog, or closes the drawer, and the started intent is read after each click.
 * Activity resolution is switched on, or a handler is seeded, so links act as they would with and
 * without a store app installed. The last test checks that the drawer's native ad view is replaced
 * only once three minutes have passed, by moving the fragment's private timestamp back.
 */
package com.alrovik.karthusorianna.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.activitys.AudioListActivity;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.activitys.VideoListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** SettingsFragment in MainActivity's drawer. */
public class SettingsTest extends DrawerScreens {
    /**
     * This is the common prefix of the store pages the rows are expected to open.
     */
    static final String STORE = "https://play.google.com/store/";

    @Test
    public void rowsOpenStorePagesScreensAndCloseTheDrawer() {
        MainActivity m = main();
        View s = drawer(m);
        assertTrue(((DrawerLayout) m.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));

        s.findViewById(R.id.tv_comment).performClick();
        // The rating row also sets the commented flag, which changes the interstitial threshold
        // (see AdsTest).
        assertTrue(app().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE).getBoolean(PreferenceKeys.commentedKey, false));
        assertEquals(STORE + "apps/details?id=com.alrovik.karthusorianna", next(m).getDataString());
        s.findViewById(R.id.tv_moreapp).performClick();
        assertEquals(STORE + "search?q=pub:SampleStudio", next(m).getDataString());
        s.findViewById(R.id.tv_protips).performClick();
        assertEquals(Intent.ACTION_VIEW, next(m).getAction());
        shadowOf(app()).checkActivities(true); // as on a device, where no app opens the empty link
        // This click must survive the ActivityNotFoundException that startActivity now throws for
        // an intent nothing resolves.
        s.findViewById(R.id.tv_protips).performClick();
        // Resolution checking is switched off again so later intents are recorded without needing
        // a handler.
        shadowOf(app()).checkActivities(false);
        s.findViewById(R.id.tv_audios).performClick();
        assertEquals(AudioListActivity.class.getName(), next(m).getComponent().getClassName());
        s.findViewById(R.id.tv_videos).performClick();
        assertEquals(VideoListActivity.class.getName(), next(m).getComponent().getClassName());

        // with the store app installed the link goes to it
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers a store activity for the exact view intent of the pro page, so resolving that
        // intent finds it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=com.alrovik.karthusorianna.pro")), store);
        s.findViewById(R.id.tv_getpro).performClick();
        // The get-pro row asks in a dialog first; the intent is sent only after OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        Intent pro = next(m);
        // The intent is pinned to the store package that resolution found.
        assertEquals("com.android.vending", pro.getPackage());
        assertEquals("market://details?id=com.alrovik.karthusorianna.pro", pro.getDataString());

        s.findViewById(R.id.back).performClick();
        settle(m);
        assertFalse(((DrawerLayout) m.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void adButtonShowsInterstitial() {
        drawer(main()).findViewById(R.id.ad).performClick();
        idle();
        assertEquals(1, opened);
    }

    @Test
    public void openingTheDrawerRefreshesTheNativeAdAtMostEveryThreeMinutes() throws Exception {
        MainActivity m = main();
        ViewGroup ads = (ViewGroup) drawer(m).findViewById(R.id.lvAds);
        View first = ads.getChildAt(0);
        assertNotNull(first);
        assertEquals(View.VISIBLE, ads.getVisibility());
        m.findViewById(R.id.menu).findViewById(R.id.back).performClick();
        settle(m);
        drawer(m);
        // Reopening the drawer within three minutes keeps the same ad view.
        assertSame(first, ads.getChildAt(0));
        m.findViewById(R.id.menu).findViewById(R.id.back).performClick();
        settle(m);
        // three minutes later (the fragment reads the wall clock)
        Field last = SettingsFragment.class.getDeclaredField("lastAdShownTime");
        last.setAccessible(true);
        Object f = m.getSupportFragmentManager().findFragmentById(R.id.menu);
        // The boxed Long is read, reduced by 180000 ms and stored back into the fragment.
        last.set(f, (Long) last.get(f) - 3 * 60 * 1000);
        drawer(m);
        assertNotSame(first, ads.getChildAt(0));
        // The old ad view is replaced rather than kept beside the new one.
        assertEquals(1, ads.getChildCount());
    }
}
