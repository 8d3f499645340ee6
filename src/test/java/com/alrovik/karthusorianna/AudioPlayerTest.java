/*
 * Robolectric tests for the detail dialog's playback and for the player beneath it. PATH is
 * registered as a 5000 ms source, and each MediaPlayer's shadow is captured when the player is
 * created, so its state can be checked after clicks. Time moves only when the main looper is
 * advanced. The first test drives the dialog's buttons and seek bar; the second drives the
 * player's listeners, including a source that fails.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrovik.karthusorianna.audio.player.AudioPlayer;
import com.alrovik.karthusorianna.audio.player.impl.AudioPlayerImpl;
import com.alrovik.karthusorianna.audio.player.model.PlayerStatus;
import com.alrovik.karthusorianna.dialog.AudioDetailDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioDetailDialog's player (AudioPlayerImpl over MediaPlayer): statuses, progress, times, seek, end, release. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String PATH = "/sdcard/take.wav";
    /**
     * Set by the create listener to the shadow of the latest MediaPlayer, so tests can read its
     * state and raw position.
     */
    private final ShadowMediaPlayer[] media = {null};

    private void setUpMedia() {
        // Lets the player prepare PATH as a 5000 ms source with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media[0] = shadow);
    }

    /**
     * Advances the main looper's clock by ms and runs whatever falls due, which drives playback
     * position and the progress callbacks.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(AudioDetailDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the play button's drawable was made from, which tells the play icon
     * from the pause icon.
     */
    private static int icon(AudioDetailDialog d) {
        return shadowOf(((ImageButton) d.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The dialog in save mode, with flag 1, shows the saved-file text and prepares the player
     * without starting it. It then plays, pauses, seeks, runs to the end, and releases the player
     * on dismiss.
     */
    @Test
    public void saveModeDialogPlaysPausesSeeksEndsAndReleases() {
        setUpMedia();
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AudioDetailDialog d = new AudioDetailDialog(act, 1, PATH, null); // as MainActivity after a recording
        d.show();
        assertEquals(View.VISIBLE, d.findViewById(R.id.tvSaveSucceed).getVisibility());
        assertEquals(PATH, text(d, R.id.tvFileName));
        // Before playing, the time label shows the whole 5 s as remaining time, with a minus sign.
        assertEquals("-00:05", text(d, R.id.tvAudioTime));
        run(1000);
        assertEquals(ShadowMediaPlayer.State.PREPARED, media[0].getState()); // waits for play

        View play = d.findViewById(R.id.ibPlay);
        play.performClick();
        run(2500);
        assertEquals(android.R.drawable.ic_media_pause, icon(d));
        SeekBar bar = d.findViewById(R.id.sbProgress);
        // Progress is the position scaled so that 5000 ms gives 1000, so 2400 ms reads 480. The
        // delta of 20 allows one 100 ms tick either way.
        assertEquals(480, bar.getProgress(), 20); // reported every 100 ms while playing
        // Both values are 2 and some fraction of a second, and they show as 2, so the labels drop
        // fractions.
        assertEquals("00:02", text(d, R.id.tvCurrentTime));
        assertEquals("-00:02", text(d, R.id.tvAudioTime));

        play.performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, media[0].getState());
        assertEquals(android.R.drawable.ic_media_play, icon(d));

        // Setting 800 and ending the touch seeks to 800/1000 of 5000 ms, which is 4000 ms. run(0)
        // runs work already due without moving time on.
        bar.setProgress(800);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        run(0);
        assertEquals(4000, media[0].getCurrentPositionRaw());

        // From 4000 ms, 1500 ms is enough to pass the 5000 ms end: the bar fills to 1000, no time
        // is left, and the icon goes back to play.
        play.performClick();
        run(1500);
        assertEquals(1000, bar.getProgress());
        assertEquals("00:05", text(d, R.id.tvCurrentTime));
        assertEquals("-00:00", text(d, R.id.tvAudioTime));
        assertEquals(android.R.drawable.ic_media_play, icon(d));

        // Dismissing the dialog must release the player, leaving it in END.
        d.dismiss();
        assertEquals(ShadowMediaPlayer.State.END, media[0].getState());
    }

    /**
     * Drives AudioPlayerImpl directly. Progress ticks come every 100 ms only while playing, a
     * pause stops them, and statuses arrive in the order prepared, playing, paused, playing, end.
     */
    @Test
    public void statusesAndProgressOnlyWhilePlaying() {
        setUpMedia();
        List<Integer> statuses = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        AudioPlayer player = new AudioPlayerImpl();
        player.setPlayStatusListener(s -> statuses.add(s.getStatus()));
        player.setProgressListener(progress::add);
        player.setDataSource(PATH);
        assertEquals(5000, player.getDuration());
        player.play();
        run(300);
        // A 300 ms run yields ticks at 0, 100, 200 and 300, so the first tick fires as soon as
        // play is called.
        assertEquals(List.of(0, 100, 200, 300), progress);
        player.pause();
        run(1000);
        // A second of pause adds no ticks.
        assertEquals(4, progress.size());
        player.play();
        run(5000);
        assertEquals(List.of(PlayerStatus.STATUS_PREPARED, PlayerStatus.STATUS_PLAYING, PlayerStatus.STATUS_PAUSED,
                PlayerStatus.STATUS_PLAYING, PlayerStatus.STATUS_END), statuses);
        // The last tick is at 4900 ms, one step before the 5000 ms end, so no tick reports the end
        // position itself.
        assertEquals(4900, (int) progress.get(progress.size() - 1));

        // a file that can't be prepared reports nothing and doesn't play
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.wav"), new IOException("bad"));
        statuses.clear();
        player = new AudioPlayerImpl();
        player.setPlayStatusListener(s -> statuses.add(s.getStatus()));
        player.setDataSource("/sdcard/bad.wav");
        player.play();
        assertFalse(player.isPlaying());
        assertEquals(0, player.getDuration());
        assertTrue(statuses.isEmpty());
    }
}
