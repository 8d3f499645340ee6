/*
 * Drives the purchase entries in the settings drawer and the remove-logo box on the video screen.
 * It runs once with nothing reported paid and once with both products marked paid through
 * Billing.setPaid. Each test checks the purchase flags stored in the default preferences and what
 * the views show: the purchased label, clickability, and whether ads and the logo are gone.
 * Billing.setPaid is called statically, so unpay clears both flags after each test to keep them
 * out of the next one.
 */
package com.alrovik.karthusorianna.activitys;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.alrovik.karthusorianna.BillingItems.Product;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.settings.DrawerScreens;
import com.android.vending.billing.Billing;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** BaseActivity.startPurchase from settings and the video screen, unpaid and paid. */
public class PurchaseTest extends DrawerScreens {

    @After
    public void unpay() {
        Billing.setPaid(Product.REMOVE_AD.getFeatureKey(), false);
        Billing.setPaid(Product.REMOVE_LOGO.getFeatureKey(), false);
    }

    /**
     * Registers a duration of 1000 ms with no preparation delay for the fake audio path, so the
     * media player shadow can prepare it. It then opens the video screen for that path.
     */
    static AudioToMVActivity video() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/a.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(AudioToMVActivity.class, new Intent().putExtra("EXTRA_AUDIO_PATH", "/a.wav")).setup().get();
    }

    /** Ticks remove-logo on the video screen and takes the buy dialog when it comes. */
    static void tickRemoveLogo(AudioToMVActivity v) {
        v.findViewById(R.id.rbRemoveLogo).performClick();
        // When no dialog is showing, the tick acted directly, as happens on the second tick once
        // the logo is bought.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        }
        idle();
    }

    static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    @Test
    public void unpaidNothingIsBought() {
        MainActivity m = main();
        View s = drawer(m);
        // Clicks both the label and the buy button of each product; with nothing paid, none of
        // them may leave a purchase key behind.
        for (int id : new int[]{R.id.tv_removeAd, R.id.tvBuyRemoveAd, R.id.tv_removeLogo, R.id.tvBuyRemoveLogo}) {
            s.findViewById(id).performClick();
        }
        AudioToMVActivity v = video();
        tickRemoveLogo(v);
        SharedPreferences p = app().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
        // Uses contains rather than getBoolean, so even a stored false counts as a failure.
        assertFalse(p.contains(Product.REMOVE_AD.getPurchaseKey()) || p.contains(Product.REMOVE_LOGO.getPurchaseKey()));
        assertNotEquals(m.getString(R.string.mall_purchased), text(s, R.id.tvBuyRemoveAd));
        assertNotEquals(m.getString(R.string.mall_purchased), text(s, R.id.tvBuyRemoveLogo));
        assertTrue(s.findViewById(R.id.tvBuyRemoveAd).isClickable());
        // lvAds and ad are found through the activity, whose view tree includes the drawer.
        assertEquals(View.VISIBLE, m.findViewById(R.id.lvAds).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.ad).getVisibility());
        assertFalse(((android.widget.CheckBox) v.findViewById(R.id.rbRemoveLogo)).isChecked());
        assertEquals(View.VISIBLE, v.findViewById(R.id.ivLogo).getVisibility());
    }

    @Test
    public void paidPurchasesAreStoredAndShown() {
        // Both products are marked paid before MainActivity is built, so the purchase completes
        // when a buy button is clicked.
        Billing.setPaid(Product.REMOVE_AD.getFeatureKey(), true);
        Billing.setPaid(Product.REMOVE_LOGO.getFeatureKey(), true);
        MainActivity m = main();
        View s = drawer(m);
        s.findViewById(R.id.tvBuyRemoveAd).performClick();
        idle();
        SharedPreferences p = app().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
        assertTrue(p.getBoolean(Product.REMOVE_AD.getPurchaseKey(), false));
        String bought = m.getString(R.string.mall_purchased);
        assertEquals(bought, text(s, R.id.tvBuyRemoveAd));
        // Once the product is bought, both the label and the buy button stop taking clicks.
        assertFalse(s.findViewById(R.id.tvBuyRemoveAd).isClickable() || s.findViewById(R.id.tv_removeAd).isClickable());
        // The ad views are checked as hidden both through the settings view and through the
        // activity.
        for (View gone : new View[]{s.findViewById(R.id.ad), s.findViewById(R.id.lvAds), m.findViewById(R.id.lvAds), m.findViewById(R.id.ad)}) {
            assertEquals(View.GONE, gone.getVisibility());
        }

        // remove logo bought from the video screen: settings hears it, the logo can be removed
        AudioToMVActivity v = video();
        // The first tick buys the logo through the dialog. The settings view, still alive in the
        // first activity, must update from that purchase.
        tickRemoveLogo(v);
        assertTrue(p.getBoolean(Product.REMOVE_LOGO.getPurchaseKey(), false));
        assertEquals(bought, text(s, R.id.tvBuyRemoveLogo));
        assertFalse(s.findViewById(R.id.tv_removeLogo).isClickable());
        // The second tick, with the logo now bought, removes the logo from the preview.
        tickRemoveLogo(v);
        assertEquals(View.GONE, v.findViewById(R.id.ivLogo).getVisibility());

        // a new settings view shows both as bought
        View s2 = drawer(main());
        // A fresh activity reads the stored flags, not the state of the old views.
        assertEquals(bought, text(s2, R.id.tvBuyRemoveAd));
        assertEquals(bought, text(s2, R.id.tvBuyRemoveLogo));
        assertEquals(View.GONE, s2.findViewById(R.id.ad).getVisibility());
    }
}
