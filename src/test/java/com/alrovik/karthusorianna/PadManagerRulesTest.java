/*
 * Calls PadManager directly, without any screen, and checks the stream id it keeps for each pad.
 * It also checks the loop and volume values that Robolectric's shadow records for its SoundPool.
 * Each test starts from a released and reloaded shared instance.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.alrovik.karthusorianna.recorder.PadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** PadManager's play rules: exclusive groups, loop modes and volumes handed to the sound pool. */
@RunWith(RobolectricTestRunner.class)
public class PadManagerRulesTest {
    PadManager pm;

    @Before
    public void load() {
        // Released first, so streams and volumes left by another test do not carry over into the
        // shared instance.
        PadManager.getInstance().release();
        pm = PadManager.getInstance();
        pm.loadSounds(RuntimeEnvironment.getApplication());
    }

    /**
     * The tests read 1 as a running stream and -1 as none.
     */
    int stream(int id) {
        return pm.getPad(id).getStreamId();
    }

    @Test
    public void eachLoopingGroupPlaysOnePadOneShotsOverlap() {
        int[][] groups = {{R.id.bass5, R.id.bass0}, {R.id.drum5, R.id.drum0}, {R.id.loop5, R.id.loop0},
                {R.id.lead5, R.id.lead0}, {R.id.melodic5, R.id.melodic0}, {R.id.percission5, R.id.percission0}};
        // One pad from each looping group first; all six keep their streams, so the groups do not
        // stop each other.
        for (int[] g : groups) pm.playPad(g[0]);
        for (int[] g : groups) assertEquals(1, stream(g[0]));
        for (int[] g : groups) {
            pm.playPad(g[1]);
            // Another pad of the same group stops the first one.
            assertEquals(-1, stream(g[0]));
            assertEquals(1, stream(g[1]));
        }
        for (int id : new int[]{R.id.synth0, R.id.synth5, R.id.vocal0, R.id.vocal5}) pm.playPad(id);
        // Synth and vocal pads are one-shots: playing a second pad leaves the first pad's stream
        // in place.
        assertEquals(1, stream(R.id.synth0));
        assertEquals(1, stream(R.id.vocal0));
        pm.stopPad(R.id.lead0);
        assertEquals(-1, stream(R.id.lead0));
    }

    @Test
    public void soundPoolGetsLoopModeAndVolume() {
        // Volume 40 reaches the pool as 0.4 on both channels, while the untouched vocal pad plays
        // at 1.0.
        pm.setPadVolume(pm.getPad(R.id.melodic2), 40);
        pm.playPad(R.id.melodic2);
        pm.playPad(R.id.vocal3);
        // The pool is a private field, so it is read by reflection.
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(pm, "soundPool"));
        ShadowSoundPool.Playback loop = pool.getResourcePlaybacks(R.raw.melodic2).get(0);
        ShadowSoundPool.Playback once = pool.getResourcePlaybacks(R.raw.vocal3).get(0);
        // In SoundPool, a loop of -1 repeats without end and 0 plays once.
        assertEquals(-1, loop.loop);
        assertEquals(0.4f, loop.leftVolume, 1e-6);
        assertEquals(0.4f, loop.rightVolume, 1e-6);
        assertEquals(0, once.loop);
        assertEquals(1f, once.leftVolume, 1e-6);
    }
}
