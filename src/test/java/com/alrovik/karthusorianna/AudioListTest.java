/*
 * Robolectric tests for the list of saved recordings and its detail dialog. Each test creates
 * files in the app's audios directory with chosen modification times and a 5 s duration for the
 * media player shadow, opens the list activity, and reads the rows through the adapter, where an
 * ad header comes first. Tapping a row opens the detail dialog, whose delete, ringtone, share and
 * save-as-video buttons are checked against the file system, the content resolver, toasts and
 * started intents. Interstitial openings are counted by a listener that setUp registers on the
 * shared ad manager.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alrovik.karthusorianna.activitys.AudioListActivity;
import com.alrovik.karthusorianna.activitys.AudioToMVActivity;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.dialog.AudioDetailDialog;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.lordavia.core.ad.InterstitialAdService;
import com.lordavia.core.ad.item.NativeAdItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings → audios: the list of saved recordings and what the detail dialog does with one. */
@RunWith(RobolectricTestRunner.class)
public class AudioListTest {
    /**
     * A single-element array, so the anonymous listener can increment it; it holds the number of
     * interstitials opened since setUp.
     */
    private final int[] interstitials = {0};
    private Activity act;
    private ListView list;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so background results are ready once
        // the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's media store as it answers this targetSdk-22 app (_data written, no row to delete is
        // no error); Robolectric's FakeMediaProvider answers as for a scoped-storage app.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Counts only onAdOpened, so every assertion on interstitials[0] is the number of
        // interstitials shown in the current test.
        InterstitialAdManager.getInstance().registerInterstitialAdListener(new InterstitialAdService.InterstitialListener() {
            public void onLoadStateChanged(boolean loaded) {}
            public void onAdClosed() {}
            public void onAdOpened() { interstitials[0]++; }
        });
    }

    /**
     * Creates an empty file in the audios directory with the given modification time, and
     * registers it with the media player shadow as 5000 ms long with no preparation delay. The
     * assertTrue fails the test if the name already exists.
     */
    private static File file(String name, long modified) throws Exception {
        File f = new File(AudioPaths.getAudiosDir(RuntimeEnvironment.getApplication()), name);
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        return f;
    }

    /**
     * Runs everything queued on the main looper, including AsyncTask results and posted UI
     * updates.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the activity through its create-to-resume lifecycle, then drains the looper so posted
     * work is done before the list view is read.
     */
    private void open(Intent intent) {
        act = Robolectric.buildActivity(AudioListActivity.class, intent).setup().get();
        idle();
        list = act.findViewById(R.id.audioListView);
    }

    /**
     * Labels each adapter row: a File gives its name, a View gives ad, and anything else gives ?.
     * A test can then compare the whole list in one assertion.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof File ? ((File) item).getName() : item instanceof View ? "ad" : "?");
        }
        return names;
    }

    /**
     * Clicks a row and returns the dialog it opened; positions include the ad row, so position 1
     * is the newest file.
     */
    private AudioDetailDialog tap(int position) {
        shadowOf(list).performItemClick(position);
        AudioDetailDialog d = (AudioDetailDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Opens the list from the main screen's audios button and checks that files are sorted newest
     * first, that .temp files and subdirectories are left out, and that the ad row is on top.
     */
    @Test
    public void settingsAudiosOpensListNewestFirstWithoutTempUnderAd() throws Exception {
        // MainActivity is set up with the pad sounds loaded; sounds already loaded in the shared
        // PadManager are reused.
        if (!PadManager.getInstance().isLoaded()) PadManager.getInstance().loadSounds(RuntimeEnvironment.getApplication());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_audios).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioListActivity.class.getName(), next.getComponent().getClassName());

        // Modification times of 1, 2, 3 and 4 million ms give the order new, mid, old;
        // take.wav.temp is the newest of all but must not appear.
        file("old.mp3", 1_000_000L);
        file("new.wav", 3_000_000L);
        file("mid.m4a", 2_000_000L);
        file("take.wav.temp", 4_000_000L);
        new File(AudioPaths.getAudiosDir(main), "dir").mkdir();
        open(next);
        assertEquals(List.of("ad", "new.wav", "mid.m4a", "old.mp3"), names());

        // The ad button opens one interstitial, and the back button then finishes the activity.
        act.findViewById(R.id.ad).performClick();
        idle();
        assertEquals(1, interstitials[0]);
        act.findViewById(R.id.back).performClick();
        assertTrue(act.isFinishing());
    }

    /**
     * Uses an ad unit that does not load at once as the short ad size; the header row must still
     * be present once the looper has drained.
     */
    @Test
    public void adHeaderIsAddedWhenItLoadsLater() throws Exception {
        NativeAdManager.shortAdSize = new NativeAdItem("not-loaded-yet", 300, 80);
        file("a.mp3", 1_000_000L);
        open(null);
        assertEquals(List.of("ad", "a.mp3"), names());
    }

    /**
     * Tapping b.wav, the newest file in row 1, opens the dialog in list mode without the
     * save-succeeded text, and playback starts, shown by the pause icon.
     */
    @Test
    public void tapPlaysThenDeleteRemovesFileAndReloads() throws Exception {
        File a = file("a.mp3", 1_000_000L);
        File b = file("b.wav", 2_000_000L);
        open(null);
        AudioDetailDialog d = tap(1);
        assertEquals(View.GONE, d.findViewById(R.id.tvSaveSucceed).getVisibility());
        idle();
        assertEquals(android.R.drawable.ic_media_pause,
                shadowOf(((android.widget.ImageButton) d.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());

        // Delete closes the dialog, removes the file, toasts its name, reloads the list and shows
        // one interstitial.
        d.findViewById(R.id.btnDelete).performClick();
        idle();
        assertFalse(d.isShowing());
        assertFalse(b.exists());
        assertEquals(act.getString(R.string.delete_succeed, "b.wav"), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("ad", "a.mp3"), names());
        assertEquals(1, interstitials[0]);

        // a delete that fails (the file went meanwhile) changes nothing
        d = tap(1);
        // After the reload a.mp3 is in row 1. Deleting it directly makes the dialog's own delete
        // fail, and the toast history is cleared so that any new toast would be seen.
        assertTrue(a.delete());
        ShadowToast.reset();
        d.findViewById(R.id.btnDelete).performClick();
        idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(List.of("ad", "a.mp3"), names());
    }

    /**
     * song.wav, the newer file in row 1, can become the ringtone, while song.ogg in row 2 cannot.
     */
    @Test
    public void ringtoneOnlyForMp3WavM4a() throws Exception {
        file("song.ogg", 1_000_000L);
        File wav = file("song.wav", 2_000_000L);
        open(null);
        ShadowContentResolver resolver = shadowOf(act.getContentResolver());
        AudioDetailDialog d = tap(1);
        idle();
        // The click inserts one media row holding the absolute path, the title without its
        // extension, the audio/wav mime type and the ringtone flag.
        d.findViewById(R.id.butSetPhoneRinging).performClick();
        idle();
        assertFalse(d.isShowing());
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(wav.getAbsolutePath(), v.getAsString("_data"));
        assertEquals("song", v.getAsString("title"));
        assertEquals("audio/wav", v.getAsString("mime_type"));
        assertTrue(v.getAsBoolean("is_ringtone"));
        // Expects the default ringtone to point at id 1 under the table the row was inserted into.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(act, RingtoneManager.TYPE_RINGTONE).toString(),
                resolver.getInsertStatements().get(0).getUri() + "/1");
        // Success shows a toast and one interstitial.
        assertEquals(act.getString(R.string.set_phone_ringing_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, interstitials[0]);

        ShadowToast.reset();
        // The ogg file's ringtone button must add no media row and show no toast.
        tap(2).findViewById(R.id.butSetPhoneRinging).performClick();
        assertEquals(1, resolver.getInsertStatements().size());
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Share and save-as-video both start AudioToMVActivity with the file path; only the save flag
     * differs, false for share and true for save.
     */
    @Test
    public void shareAndSaveAsVideoOpenAudioToMV() throws Exception {
        File f = file("a.mp3", 1_000_000L);
        open(null);
        AudioDetailDialog d = tap(1);
        boolean[] saveModes = {false, true};
        int[] buttons = {R.id.butShare, R.id.butSaveAsVideo};
        for (int i = 0; i < 2; i++) {
            d.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(act).getNextStartedActivity();
            assertEquals(AudioToMVActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(f.getPath(), next.getStringExtra("EXTRA_AUDIO_PATH"));
            // The default passed is the opposite of the expected value, so a missing extra fails
            // the assertion.
            assertEquals(saveModes[i], next.getBooleanExtra("EXTRA_IS_SAVE_AS_VIDEO", !saveModes[i]));
        }
    }
}
