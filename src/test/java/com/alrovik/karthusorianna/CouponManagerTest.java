/*
 * Drives the shared CouponManager singleton through init and draw with a seeded Random. It checks
 * which item each draw returns, what the draw writes to SharedPreferences, and how a no-ad prize
 * changes what the ad managers hand out. Each test calls init before drawing, so the item list
 * from an earlier test is replaced first.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.alrovik.karthusorianna.ads.BannerAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.lordavia.common.reward.item.AppGroupItem;
import com.lordavia.common.reward.item.AppPromotionItem;
import com.lordavia.common.reward.item.FreeCouponItem;
import com.lordavia.common.reward.item.NoAdItem;
import com.lordavia.common.reward.item.RewardItem;
import com.lordavia.common.reward.item.ThankYouItem;
import com.lordavia.common.reward.manager.CouponManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;

/** CouponManager's draw: order, odds and fallback, the coupon code, the no-ad expiry. */
@RunWith(RobolectricTestRunner.class)
public class CouponManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final CouponManager manager = CouponManager.getInstance();

    @Test
    public void drawTriesItemsInOrderWithOneInNOddsThenAnAppOfTheGroup() {
        // The third constructor argument is the 1-in-N odds the assertions below assume. The
        // group's 0 leaves it to catch whatever the other items miss, even though it is listed
        // first.
        AppGroupItem group = new AppGroupItem(0, 0, 0);
        AppPromotionItem a = new AppPromotionItem(0, 0, 0), b = new AppPromotionItem(0, 0, 0);
        group.addItem(a);
        group.addItem(b);
        RewardItem first = new ThankYouItem(0, 0, 3), second = new ThankYouItem(0, 0, 5);
        manager.init(app, "p", "c", "", Arrays.asList(group, first, second));
        // Keyed by identity, so a and b, built from the same arguments, are counted apart whatever
        // their equals does.
        Map<RewardItem, Integer> count = new IdentityHashMap<>();
        // The fixed seed keeps the counts repeatable. At 30000 draws the 0.01 tolerance is several
        // standard deviations, about 0.0027 for p = 1/3.
        Random random = new Random(42);
        int n = 30000;
        for (int i = 0; i < n; i++) count.merge(manager.draw(random), 1, Integer::sum);
        // The four keys are first, second, a and b: the group itself does not come back from a
        // draw, only one of its apps.
        assertEquals(4, count.size());
        assertEquals(1 / 3.0, count.get(first) / (double) n, 0.01);
        assertEquals(2 / 15.0, count.get(second) / (double) n, 0.01); // 2/3 × 1/5: tried after first
        // The leftover share is 1 − 1/3 − 2/15 = 8/15. It goes to the group and is split evenly,
        // 4/15 to each app.
        assertEquals(4 / 15.0, count.get(a) / (double) n, 0.01);
        assertEquals(4 / 15.0, count.get(b) / (double) n, 0.01);
    }

    @Test
    public void couponCodeIsPrefixAndEightCapitalsOrDigitsStoredUnderTheKey() {
        // Arguments here: preferences file "prefs", key "CODE" for the stored code, and "EMP-" as
        // its prefix. Odds of 1 make the coupon win each draw.
        manager.init(app, "prefs", "CODE", "EMP-", Arrays.<RewardItem>asList(new FreeCouponItem(0, 0, 1)));
        Random random = new Random(7);
        assertTrue(manager.draw(random) instanceof FreeCouponItem);
        String code = app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("CODE", "");
        assertTrue(code, code.matches("EMP-[A-Z0-9]{8}"));
        manager.draw(random);
        // A second win overwrites the key with a new code rather than keeping the first.
        assertTrue(!code.equals(app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("CODE", "")));
    }

    @Test
    public void noAdPrizeSetsOrExtendsTheExpiryAndKeepsAdsAway() {
        long day = DateUtils.DAY_IN_MILLIS;
        NoAdItem noAd = new NoAdItem(0, 0, 1);
        noAd.setDuration(day);
        // No-ad state goes to the app's default preferences file, where the ad managers below see
        // it.
        manager.init(app, PreferenceKeys.defaultKey, "c", "", Arrays.<RewardItem>asList(noAd));
        SharedPreferences prefs = app.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
        // Before any prize a banner view is handed out, so the nulls further down come from the
        // draw.
        assertNotNull(BannerAdManager.getInstance().createBannerAdView(app, 0, "x"));

        long before = System.currentTimeMillis();
        manager.draw(new Random(1)); // fresh: from now
        long expire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // Brackets the expiry between the start time plus a day and the current time plus a day,
        // since the draw reads the clock somewhere in between.
        assertTrue(expire >= before + day && expire <= System.currentTimeMillis() + day);
        assertNull(BannerAdManager.getInstance().createBannerAdView(app, 0, "x"));
        assertNull(NativeAdManager.getInstance().getAdView(NativeAdManager.shortAdSize, null));

        manager.draw(new Random(1)); // running: from the running expiry
        assertEquals(expire + day, prefs.getLong("KEY_NO_AD_EXPIRE", -1));

        prefs.edit().putLong("KEY_NO_AD_EXPIRE", 1000L).apply(); // run out: from now again
        before = System.currentTimeMillis();
        manager.draw(new Random(1));
        // Had the stale value been extended, it would be 1000 plus one day, far below before +
        // day, so this check tells the two rules apart.
        assertTrue(prefs.getLong("KEY_NO_AD_EXPIRE", -1) >= before + day);
    }
}
