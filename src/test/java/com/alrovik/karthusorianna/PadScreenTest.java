/*
 * Runs the pads screen end to end. Every test enters MainActivity through the intent
 * SplashActivity starts, then taps, long-presses and sends keys to views. It checks the shared
 * PadManager, its shadowed SoundPool, the default SharedPreferences, and the dialogs, popups and
 * started activities that result. setUp releases the PadManager singleton before each launch, so
 * pad streams and volumes start fresh.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrovik.karthusorianna.activitys.LuckyRollerAct;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.activitys.SplashActivity;
import com.alrovik.karthusorianna.adapter.VolumeAdapter;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.dialog.VolumeDialog;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.alrovik.karthusorianna.recorder.SoundPad;
import com.alrovik.karthusorianna.settings.DrawerScreens;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.lordavia.core.ad.InterstitialAdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The pads screen's jobs, each through MainActivity as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class PadScreenTest {
    ActivityController<MainActivity> ctl;
    MainActivity main;

    /**
     * Follows the launcher path: Splash runs, and the intent it starts is the one MainActivity is
     * built with. visible() attaches the window so views are laid out and can be clicked.
     */
    static ActivityController<MainActivity> launch() {
        Activity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(s).getNextStartedActivity()).setup().visible();
    }

    static ShadowSoundPool pool() {
        // Reads PadManager's private soundPool field to inspect the plays it recorded.
        return shadowOf((SoundPool) ReflectionHelpers.getField(PadManager.getInstance(), "soundPool"));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rate buttons set this flag and the vocal lock checks it; it reads false when it was never
     * written.
     */
    static boolean rated() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE)
                .getBoolean(PreferenceKeys.commentedKey, false);
    }

    @Before
    public void setUp() {
        PadManager.getInstance().release();
        ctl = launch();
        main = ctl.get();
    }

    View v(int id) {
        return main.findViewById(id);
    }

    @Test
    public void tapLoopsOnePerGroupAndPlaysOneShotsOnce() {
        // Two pads of the bass group: the second takes over, deselecting and stopping the first.
        v(R.id.bass0).performClick();
        v(R.id.bass1).performClick();
        assertFalse(v(R.id.bass0).isSelected());
        assertTrue(v(R.id.bass1).isSelected());
        assertEquals(-1, PadManager.getInstance().getPad(R.id.bass0).getStreamId());
        // The new bass pad is played with loop -1, that is, without end.
        assertEquals(-1, pool().getResourcePlaybacks(R.raw.bass1).get(0).loop);
        // Tapping a playing loop pad again stops it and clears its selection.
        v(R.id.bass1).performClick();
        assertFalse(v(R.id.bass1).isSelected());
        assertEquals(-1, PadManager.getInstance().getPad(R.id.bass1).getStreamId());

        v(R.id.synth0).performClick();
        v(R.id.synth0).performClick();
        // The second tap lands inside the one-shot debounce, so only one playback is recorded. The
        // pad is played once (loop 0) and is not left selected.
        assertEquals(1, pool().getResourcePlaybacks(R.raw.synth0).size());
        assertEquals(0, pool().getResourcePlaybacks(R.raw.synth0).get(0).loop);
        assertFalse(v(R.id.synth0).isSelected());
    }

    @Test
    public void abButtonAndSwipeSwitchPages() {
        ViewPager pager = (ViewPager) v(R.id.viewPager);
        TextView ab = (TextView) v(R.id.switch_a_b);
        ab.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("B", ab.getText().toString());
        ab.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("A", ab.getText().toString());
        // Setting the pager directly, as a swipe would, still updates the label, so the label
        // follows the page rather than the button.
        pager.setCurrentItem(1); // where a swipe ends
        assertEquals("B", ab.getText().toString());
    }

    @Test
    public void longPressOpensVolumeDialogForThePad() {
        View pad = v(R.id.drum2);
        PadManager.getInstance().getPad(R.id.drum2).setVolume(70);
        // performLongClick returns true here because the long press is handled.
        assertTrue(pad.performLongClick());
        assertTrue(ShadowDialog.getLatestDialog() instanceof VolumeDialog);
        SeekBar bar = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbVolume);
        // The dialog's bar starts at the pad's current volume.
        assertEquals(70, bar.getProgress());
        // A programmatic setProgress does not call the start and stop tracking callbacks, so they
        // are called directly to imitate a drag.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        assertTrue(pad.isPressed());
        bar.setProgress(30);
        // Dragging alone changes nothing: the volume is stored only when tracking stops, and the
        // pad shows as pressed for the length of the drag.
        assertEquals(70, PadManager.getInstance().getPad(R.id.drum2).getVolume());
        l.onStopTrackingTouch(bar);
        assertFalse(pad.isPressed());
        assertEquals(30, PadManager.getInstance().getPad(R.id.drum2).getVolume());
    }

    @Test
    public void volumeButtonListSetsPadVolumesAndCloses() {
        // drum1 is tapped first so it is playing when the list opens, which is what selects its
        // row's icon.
        v(R.id.drum1).performClick();
        v(R.id.setVolume).performClick();
        ListView list = (ListView) v(R.id.lvSetVolumes);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Idle so the list lays out its rows before child views are read.
        idle();
        // Finds drum1's pad among the adapter positions by identity. getChildAt below needs that
        // position minus the first visible one.
        int pos = 0;
        while (list.getAdapter().getItem(pos) != PadManager.getInstance().getPad(R.id.drum1)) pos++;
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        TextView icon = (TextView) row.findViewById(R.id.icon);
        assertEquals("Drum", icon.getText().toString());
        assertEquals(R.drawable.btn_drum_selector, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertTrue(icon.isSelected());
        // Any other row, here the first unless drum1 is first, has an unselected icon.
        assertFalse(list.getChildAt(pos == 0 ? 1 : 0).findViewById(R.id.icon).isSelected());
        SeekBar bar = (SeekBar) row.findViewById(R.id.sbVolume);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        assertTrue(v(R.id.drum1).isPressed());
        bar.setProgress(55);
        l.onStopTrackingTouch(bar);
        assertFalse(v(R.id.drum1).isPressed());
        // Same drag rule as the dialog: 55 is stored when tracking stops.
        assertEquals(55, PadManager.getInstance().getPad(R.id.drum1).getVolume());

        // The button toggles the list, so a second press hides it.
        v(R.id.setVolume).performClick();
        assertEquals(View.GONE, list.getVisibility());
        v(R.id.setVolume).performClick();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, list.getVisibility());
        // Back only closes the open list; no exit popup appears.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    /** The list holds the current page's 24 pads, and follows the A/B button. */
    @Test
    public void volumeListSlicesThePadsByPage() {
        // Page A holds these four types; every other type belongs to page B.
        java.util.List<SoundPad.PadType> pageA = java.util.Arrays.asList(SoundPad.PadType.TYPE_BASS,
                SoundPad.PadType.TYPE_DRUM, SoundPad.PadType.TYPE_LOOP, SoundPad.PadType.TYPE_SYNTH);
        v(R.id.setVolume).performClick();
        ListView list = (ListView) v(R.id.lvSetVolumes);
        for (int page = 0; page < 2; page++) {
            java.util.Set<Object> pads = new java.util.HashSet<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                SoundPad pad = (SoundPad) list.getAdapter().getItem(i);
                // Each pad's type must match the page shown: inside pageA on page 0, outside it on
                // page 1.
                assertEquals(page == 0, pageA.contains(pad.getType()));
                pads.add(pad);
            }
            // Collected in a set, so a repeated pad counts once and the count falls short of 24.
            assertEquals(24, pads.size());
            // Switches page for the second round.
            v(R.id.switch_a_b).performClick();
        }
        // an ad row among the pads is recycled only for an ad, never for a pad
        VolumeAdapter adapter = (VolumeAdapter) list.getAdapter();
        adapter.setItems(java.util.Arrays.asList(PadManager.getInstance().getPad(R.id.drum0), new View(main)), 0);
        assertNotEquals(adapter.getItemViewType(0), adapter.getItemViewType(1));
    }

    /** Synth and vocal taps share one 200 ms debounce; loops are never debounced and keep one selected per group. */
    @Test
    public void oneShotDebounceAndOneSelectedPadPerGroup() throws Exception {
        // Marks the app rated first, so vocal pads are unlocked and can be played.
        main.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE).edit()
                .putBoolean(PreferenceKeys.commentedKey, true).commit();
        v(R.id.synth0).performClick();
        v(R.id.vocal0).performClick();
        // vocal0 right after synth0 is dropped by their shared debounce.
        assertFalse(pool().wasResourcePlayed(R.raw.vocal0));
        v(R.id.bass0).performClick();
        v(R.id.drum0).performClick();
        v(R.id.lead0).performClick();
        // drum0 plays although it follows other taps at once, since looping pads skip the
        // debounce.
        assertTrue(pool().wasResourcePlayed(R.raw.drum0));
        // Real wall-clock time, not looper time, is what clears the 200 ms debounce here.
        Thread.sleep(200);
        v(R.id.vocal0).performClick();
        assertTrue(pool().wasResourcePlayed(R.raw.vocal0));
        // One-shot vocal pads are not left selected after playing.
        assertFalse(v(R.id.vocal0).isSelected());

        v(R.id.bass5).performClick();
        // bass5 replaces bass0 in its group, while drum0 and lead0 stay selected in theirs.
        assertFalse(v(R.id.bass0).isSelected());
        for (int id : new int[]{R.id.bass5, R.id.drum0, R.id.lead0}) assertTrue(v(id).isSelected());
    }

    @Test
    public void rateUnlocksVocalPadsAtOnceAndAfterRestart() {
        // Before rating, vocal pads carry a visible lock. A tap plays nothing and opens the rate
        // dialog instead.
        assertEquals(View.VISIBLE, v(R.id.lock0).getVisibility());
        v(R.id.vocal0).performClick();
        assertFalse(pool().wasResourcePlayed(R.raw.vocal0));
        // OK in the rate dialog both stores the flag and starts a view intent for this app's
        // package.
        ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        assertTrue(rated());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + main.getPackageName()));
        // Idling lets the unlock run: locks 0 and 5 disappear and vocal0 plays.
        idle();
        for (int id : new int[]{R.id.lock0, R.id.lock5}) assertEquals(View.GONE, v(id).getVisibility());
        v(R.id.vocal0).performClick();
        assertTrue(pool().wasResourcePlayed(R.raw.vocal0));

        // Destroys this instance and launches afresh; lock3 staying hidden shows the unlock is
        // read back from preferences.
        ctl.pause().stop().destroy();
        main = launch().get();
        assertEquals(View.GONE, v(R.id.lock3).getVisibility());
    }

    /**
     * Presses back and returns the popup it opens, failing if that popup is not showing.
     */
    PopupWindow back() {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    @Test
    public void backShowsExitPopupToRateOrExit() {
        View c = back().getContentView();
        // Before rating, the popup offers the rate panel and hides the ad area.
        assertEquals(View.VISIBLE, c.findViewById(R.id.pnl_rateNotification).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.rootAd).getVisibility());
        c.findViewById(R.id.btn_gotorate).performClick();
        assertTrue(rated());
        assertNotNull(shadowOf(main).getNextStartedActivity());

        // After rating, the same popup drops the rate button and panel and shows one ad view
        // instead.
        c = back().getContentView();
        assertEquals(View.GONE, c.findViewById(R.id.btn_gotorate).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.pnl_rateNotification).getVisibility());
        ViewGroup ad = (ViewGroup) c.findViewById(R.id.rootAd);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
        // Confirming exit finishes the activity.
        c.findViewById(R.id.btn_sureexit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsDrawerAwardAndAdButtons() {
        DrawerLayout drawer = (DrawerLayout) v(R.id.drawer_layout);
        v(R.id.setting).performClick();
        // The drawer's state is checked only after DrawerScreens.settle, both when opening and
        // when closing.
        DrawerScreens.settle(main);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        v(R.id.menu).findViewById(R.id.back).performClick();
        DrawerScreens.settle(main);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        v(R.id.ivAward).performClick();
        assertEquals(LuckyRollerAct.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        final boolean[] opened = {false};
        // Pending main-thread work runs before the listener is registered.
        idle();
        InterstitialAdManager.getInstance().registerInterstitialAdListener(new InterstitialAdService.InterstitialListener() {
            public void onLoadStateChanged(boolean loaded) {}
            public void onAdClosed() {}
            public void onAdOpened() { opened[0] = true; }
        });
        // The ad button must open an interstitial; this is seen through the listener's onAdOpened
        // after idling.
        v(R.id.ad).performClick();
        idle();
        assertTrue(opened[0]);
    }

    @Test
    public void bannerShowsUntilAdsAreRemoved() {
        ViewGroup ads = (ViewGroup) v(R.id.lvAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // One banner view sits in the ad container.
        assertEquals(1, ads.getChildCount());
        BroadcastUtils.sendRemoveAdBroadcast();
        idle();
        // The remove-ad broadcast hides the banner once the posted work runs.
        assertEquals(View.GONE, ads.getVisibility());

        ctl.pause().resume();
        // The broadcast alone does not last: after pause and resume the banner is back.
        assertEquals(View.VISIBLE, ads.getVisibility());
        main.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE).edit()
                .putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + 60000).commit();
        ctl.pause().resume();
        // A no-ad expiry one minute ahead hides the banner on resume.
        assertEquals(View.GONE, ads.getVisibility());
        main.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE).edit()
                .putLong("KEY_NO_AD_EXPIRE", 1).putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        ctl.pause().resume();
        // An expiry long past still leaves the banner hidden when the bought-remove-ad flag is
        // set, so either condition is enough.
        assertEquals(View.GONE, ads.getVisibility());
    }
}
