/*
 * Drives LuckyRollerAct through its roll button and checks which dialog fragment appears. The
 * first test enters through the award icon on MainActivity and uses the app's own prizes. The
 * second reinitialises CouponManager to a single item so each roll's outcome is fixed. roll()
 * builds a fresh roller activity and presses the button. dialogView() looks a dialog up by
 * fragment tag, requires it to be showing and finds a view inside it. only() sets the one prize
 * before the next roll.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrovik.karthusorianna.activitys.LuckyRollerAct;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.lordavia.common.reward.item.AppGroupItem;
import com.lordavia.common.reward.item.AppPromotionItem;
import com.lordavia.common.reward.item.FreeCouponItem;
import com.lordavia.common.reward.item.NoAdItem;
import com.lordavia.common.reward.item.RewardItem;
import com.lordavia.common.reward.item.ThankYouItem;
import com.lordavia.common.reward.manager.CouponManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The lucky roller: from the award icon to a prize's dialog, and each kind of prize to its own dialog. */
@RunWith(RobolectricTestRunner.class)
public class LuckyRollerTest {

    /**
     * Fragment tags of the four prize dialogs; the first test counts how many of them are present
     * after a roll.
     */
    private static final String[] TAGS = {"AwardCouponDlg", "AwardNoAdDlg", "AwardMoreAppDlg", "AwardNativeAdDlg"};

    private static FragmentActivity roll(Intent intent) {
        FragmentActivity act = Robolectric.buildActivity(LuckyRollerAct.class, intent).setup().get();
        act.findViewById(R.id.btn_roll).performClick();
        // Idling the main looper runs the work posted by the click, so the prize dialog is added
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return act;
    }

    private static View dialogView(FragmentActivity act, String tag, int id) {
        DialogFragment dlg = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        // When the dialog exists but is not showing, this fails with the tag as its message. A
        // missing tag leaves dlg null and the call fails instead.
        assertTrue(tag, dlg.getDialog().isShowing());
        return dlg.getDialog().findViewById(id);
    }

    private static void only(RewardItem item) {
        // With just one item in the list, the draw can return only that item, or for a group its
        // one app, so each roll after this has a known outcome.
        CouponManager.getInstance().init(RuntimeEnvironment.getApplication(), PreferenceKeys.defaultKey,
                "KEY_COUPON_CODE", "", Arrays.asList(item));
    }

    @Test
    public void awardIconOpensRollerWhoseButtonShowsAPrize() {
        Application app = RuntimeEnvironment.getApplication();
        // Sounds are loaded on the shared PadManager before MainActivity is built, and only if
        // they are not loaded already.
        if (!PadManager.getInstance().isLoaded()) PadManager.getInstance().loadSounds(app);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivAward).performClick();
        // The award icon starts LuckyRollerAct, and its intent is reused so the roller starts
        // exactly as the icon starts it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LuckyRollerAct.class.getName(), next.getComponent().getClassName());

        FragmentActivity act = roll(next); // the app's own prize list
        int shown = 0;
        for (String tag : TAGS) {
            if (act.getSupportFragmentManager().findFragmentByTag(tag) != null) {
                dialogView(act, tag, R.id.btn_ok);
                shown++;
            }
        }
        // Which prize comes up is left to chance, so only the count is fixed: exactly one of the
        // four dialogs.
        assertEquals(1, shown);
    }

    @Test
    public void eachPrizeLeadsToItsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        only(new FreeCouponItem(0, R.string.label_free_coupon, 1));
        FragmentActivity act = roll(null);
        // This is the code the draw stored under the key given to only(). The dialog must show
        // this same string, and copying must put it on the clipboard.
        String code = app.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE).getString("KEY_COUPON_CODE", null);
        assertEquals(code, ((TextView) dialogView(act, "AwardCouponDlg", R.id.coupon_code)).getText().toString());
        dialogView(act, "AwardCouponDlg", R.id.btn_copy).performClick();
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, cb.getPrimaryClip().getItemAt(0).getText().toString());

        NoAdItem noAd = new NoAdItem(0, R.string.label_no_ad_one_week, 1);
        only(noAd);
        act = roll(null);
        String desc = ((TextView) dialogView(act, "AwardNoAdDlg", R.id.desc)).getText().toString();
        // The label passed as the item's second argument appears inside the dialog's description
        // text.
        assertTrue(desc, desc.contains(app.getString(R.string.label_no_ad_one_week)));

        AppGroupItem group = new AppGroupItem(0, R.string.label_thank_you_in, 0);
        AppPromotionItem promo = new AppPromotionItem(0, R.string.app_name_quick_toucher, 0);
        // Name, description, icon and package feed the app dialog; the package is what both
        // buttons below open.
        promo.setName(R.string.app_name_quick_toucher);
        promo.setDescription(R.string.app_desc_quick_toucher);
        promo.setIcon(R.drawable.app_quick_toucher);
        promo.setPackageName("com.example.game");
        group.addItem(promo);
        only(group);
        act = roll(null);
        assertEquals(app.getString(R.string.app_name_quick_toucher),
                ((TextView) dialogView(act, "AwardMoreAppDlg", R.id.app_name)).getText().toString());
        // Install and OK both start an activity whose data ends with the promoted package, so OK
        // also leads to the app.
        for (int id : new int[] {R.id.btn_install, R.id.btn_ok}) {
            dialogView(act, "AwardMoreAppDlg", id).performClick();
            assertTrue(shadowOf(act).getNextStartedActivity().getDataString().endsWith("id=com.example.game"));
        }

        only(new ThankYouItem(0, R.string.label_thank_you_in, 1));
        act = roll(null);
        // A thank-you prize shows the native-ad dialog, which must hold one ad view in its frame.
        assertEquals(1, ((ViewGroup) dialogView(act, "AwardNativeAdDlg", R.id.frame_ad)).getChildCount());
    }
}
