/*
 * End-to-end tests, run under Robolectric, that drive MainActivity's record button and pads, let
 * the save dialog write the take, and read the resulting WAV or MP3 back from the audios folder.
 * setUp installs a descriptor transform that reads each pad's WAV header and PCM and registers
 * them as an extractor track, and a pass-through shadow codec then hands the decoder those raw
 * samples. The fields constant and leftClick must be set before a pad is first clicked, because
 * the transform replaces the samples with them. The helpers record, save and await drive the UI
 * and pump the main looper until the background work shows a dialog or toast. wavSamples and
 * mp3Samples return the left channel, which the timing, pitch and level checks then measure.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.dialog.AudioDetailDialog;
import com.alrovik.karthusorianna.dialog.SaveFileDialog;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.recorder.PadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Record a performance from the record button and save it as WAV or MP3. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Application app;
    private MainActivity main;
    /** 0: the extractor hands out each pad's own sound; else every sample is this value. */
    private short constant;
    /** Pads heard as stereo: the left side clicks once at the sound's start, the right stays silent. */
    private boolean leftClick;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The decoder sees the pad's raw WAV as a device's extractor would: its PCM, rate and channels.
        DataSource.setFileDescriptorTransform((fd, off) -> {
            try {
                FileChannel ch = new FileInputStream(fd).getChannel();
                ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                // This assumes a plain 44-byte header: offset 40 holds the data size, 24 the
                // sample rate and 22 the channel count.
                ch.read(h, off);
                ByteBuffer pcm = ByteBuffer.allocate(h.getInt(40)).order(ByteOrder.LITTLE_ENDIAN);
                ch.read(pcm, off + 44);
                // Every 16-bit sample is overwritten, so every pad sounds at the same fixed level.
                if (constant != 0) for (int i = 0; i < pcm.capacity(); i += 2) pcm.putShort(i, constant);
                // The replacement buffer is zeroed except for its first sample; with 2 channels
                // declared below, that sample is frame 0's left side.
                if (leftClick) pcm = ByteBuffer.allocate(pcm.capacity()).order(ByteOrder.LITTLE_ENDIAN).putShort(0, (short) 30000);
                // The track name includes the offset and must match the name returned below, so
                // sounds at different offsets get separate tracks.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource("pad" + off),
                        MediaFormat.createAudioFormat("audio/mpeg", h.getInt(24), leftClick ? 2 : h.getShort(22)), pcm.array());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return "pad" + off;
        });
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // PadManager is a singleton shared across tests, so it is released before loading to give
        // each test pads loaded under this test's transform.
        PadManager.getInstance().release();
        PadManager.getInstance().loadSounds(app);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void recordsPlayedPadsToWavAndMp3() throws Exception {
        click(R.id.bass0); // a loop already sounding is carried into the take
        // synth0 is tapped right after recording starts.
        long[] t = record(1500, R.id.synth0);
        // Once recording stops, the record button is no longer animating.
        assertFalse(((ImageButton) main.findViewById(R.id.record)).getDrawable() instanceof AnimationDrawable);
        SaveFileDialog dialog = saveDialog();
        assertTrue(text(dialog).startsWith(app.getString(R.string.app_name_common) + "_"));
        // Spinner index 0 saves as .wav and index 1 as .mp3, as the file names read back show.
        save(dialog, "take", 0, false);
        await(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        short[] wav = wavSamples(new File(AudioPaths.getAudiosDir(app), "take.wav"));
        assertDuration(wav, t, 0.01);
        assertBassTail(wav);
        // The first 0.25 s includes the synth, while the last 0.5 s holds only the bass loop, so
        // it must peak lower.
        assertTrue("the synth pad is mixed in", peak(wav, 0, 11025) > peak(wav, wav.length - 22050, wav.length));

        assertFalse(main.findViewById(R.id.bass0).isSelected()); // every pad stopped
        click(R.id.bass0);
        t = record(1500);
        save(saveDialog(), "take", 1, false);
        await(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        File mp3 = new File(AudioPaths.getAudiosDir(app), "take.mp3");
        byte[] b = Files.readAllBytes(mp3.toPath());
        // An MPEG frame starts with 11 set bits: all of byte 0 and the top 3 bits of byte 1.
        assertTrue("MPEG audio frame sync", (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0);
        short[] back = mp3Samples(mp3);
        assertDuration(back, t, 0.06); // encoder delay and the last frame's padding
        assertBassTail(back);
    }

    @Test
    public void loudPadsMixWithoutWrappingAndFadeInAndOut() throws Exception {
        // Two pads each at 30000 sum to 60000, beyond the 16-bit range, so a mix that wrapped
        // would turn negative in the middle of the take.
        constant = 30000;
        for (int type = 0; type < 2; type++) {
            click(R.id.bass0);
            click(R.id.drum0);
            record(600);
            save(saveDialog(), "loud", type, true);
            await(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
            File f = new File(AudioPaths.getAudiosDir(app), type == 0 ? "loud.wav" : "loud.mp3");
            short[] s = type == 0 ? wavSamples(f) : mp3Samples(f);
            int n = s.length;
            // In the MP3 the checked window starts 1200 samples later.
            for (int i = n / 4 + 1200 * type; i < 3 * n / 4; i++) assertTrue("no sample wraps: " + i + " " + s[i], s[i] > 20000);
            if (type == 0) {
                // With fading on, the first and last samples sit near a tenth of full scale,
                // within 0.02.
                assertEquals(0.1, s[0] / 32767.0, 0.02); // fade in from a tenth
                assertEquals(0.1, s[n - 1] / 32767.0, 0.02); // fade out to a tenth
            }
            // Samples an eighth of the way from each end are quieter than samples just inside the
            // middle half, so the level ramps at both ends.
            assertTrue(s[n / 8] < s[n / 4 + 100] && s[n - n / 8] < s[3 * n / 4 - 100]);
        }
    }

    @Test
    public void loopRepeatsWholeWithItsSidesInPlace() throws Exception {
        leftClick = true; // bass0 becomes 11025 stereo frames, 44100 bytes: not whole 1024-byte frames
        click(R.id.bass0);
        record(1500);
        short[] s = savedWav("sides");
        int clicks = 0, last = -1;
        for (int i = 0; i < s.length; i++) {
            // Only the click samples exceed 20000; everything else is silence.
            if (s[i] < 20000) continue;
            // Consecutive clicks are exactly one loop of 11025 frames apart, so no loop is cut
            // short or padded.
            if (last >= 0) assertEquals("each loop is whole", 11025, i - last);
            last = i;
            clicks++;
        }
        // The clicks are found in the left channel returned by wavSamples; 1.5 s holds about six
        // loops of 0.25 s, and at least four are required.
        assertTrue("the left side is on the left: " + clicks, clicks >= 4);
        // After export, the take's temporary folder must be empty.
        assertEquals("the take's file goes with its export", 0, AudioPaths.getRecordTempDir(app).list().length);
    }

    @Test
    public void oneShotTappedLaterThanItsLengthIsHeardWholeWhenTapped() throws Exception {
        constant = 30000;
        long t0 = System.currentTimeMillis();
        click(R.id.record);
        long t1 = System.currentTimeMillis();
        Thread.sleep(800);
        long tap0 = System.currentTimeMillis();
        click(R.id.synth4); // a 500 ms one-shot, tapped 800 ms into the take
        long tap1 = System.currentTimeMillis();
        Thread.sleep(900);
        click(R.id.record);
        short[] s = savedWav("late");
        int first = -1, last = -1;
        // With constant set, only the synth's samples exceed 20000.
        for (int i = 0; i < s.length; i++) if (s[i] > 20000) { if (first < 0) first = i; last = i; }
        assertTrue("the synth pad is heard", first >= 0);
        // Dividing the sample count by 44.1 gives milliseconds; the heard span must be 500 ms
        // within 12 ms.
        assertEquals(500, (last - first + 1) / 44.1, 12);
        // The start must fall between the earliest and latest possible tap times, each measured
        // from the record tap, with 12 ms of slack.
        assertTrue(first / 44.1 + " ms", first / 44.1 >= tap0 - t1 - 12 && first / 44.1 <= tap1 - t0 + 12);
    }

    @Test
    public void volumeChangeDuringRecordingIsHeardFromThen() throws Exception {
        click(R.id.bass0);
        long t0 = System.currentTimeMillis();
        click(R.id.record);
        long t1 = System.currentTimeMillis();
        Thread.sleep(700);
        long change = System.currentTimeMillis();
        PadManager.getInstance().setPadVolume(PadManager.getInstance().getPad(R.id.bass0), 20);
        long changed = System.currentTimeMillis();
        Thread.sleep(700);
        click(R.id.record);
        short[] s = savedWav("vol");
        // The take began between t0 and t1, so the window before the change ends at the earlier
        // bound (change − t1), less 10 ms (441 samples).
        assertTrue(peak(s, 0, (int) ((change - t1) * 44.1) - 441) > 14000);
        // The window after the change starts at the later bound (changed − t0), plus 10 ms.
        assertTrue(peak(s, (int) ((changed - t0) * 44.1) + 441, s.length) < 3500);
    }

    @Test
    public void emptyNameKeepsDialogFailedSaveTellsCancelDrops() throws Exception {
        record(200);
        SaveFileDialog dialog = saveDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("");
        // An empty name must raise a toast and leave the dialog open.
        dialog.findViewById(R.id.save).performClick();
        assertEquals(app.getString(R.string.file_not_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // A name containing missing folders cannot be written, which must raise the save_failed
        // toast.
        save(dialog, "no/such/dir", 0, false);
        await(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));

        record(200);
        dialog = saveDialog();
        File temp = AudioPaths.getRecordTempDir(app);
        // The take files are counted before cancelling, so cancelling can be shown to remove
        // exactly one.
        int takes = temp.list().length;
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("the dropped take's file is gone", takes - 1, temp.list().length);
        record(200); // the dropped take leaves the recorder free for a new one
        assertNotNull(saveDialog());
    }

    @Test
    public void takeThatCannotBeWrittenTellsAndFreesTheScreen() throws Exception {
        File dir = AudioPaths.getRecordTempDir(app);
        // A plain file replaces the takes' folder, so the recorder cannot create its take file
        // there.
        assertTrue(dir.delete() && dir.createNewFile()); // a file where the takes' folder goes
        record(200);
        await(() -> app.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, no save dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    /** Taps record, plays the pads, waits, taps record again; returns the clock around both taps. */
    private long[] record(long ms, int... pads) throws Exception {
        // t[0] and t[1] bracket the start tap, and t[2] and t[3] bracket the stop tap.
        long[] t = new long[4];
        t[0] = System.currentTimeMillis();
        click(R.id.record);
        t[1] = System.currentTimeMillis();
        // While recording, the record button shows a running animation.
        assertTrue(((AnimationDrawable) ((ImageButton) main.findViewById(R.id.record)).getDrawable()).isRunning());
        for (int id : pads) click(id);
        Thread.sleep(ms);
        t[2] = System.currentTimeMillis();
        click(R.id.record);
        t[3] = System.currentTimeMillis();
        return t;
    }

    private SaveFileDialog saveDialog() throws Exception {
        return (SaveFileDialog) await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Returns null until the newest dialog is a showing SaveFileDialog, so await keeps
            // polling.
            return d instanceof SaveFileDialog && d.isShowing() ? d : null;
        });
    }

    /** Saves the take from its dialog as WAV under name, waits for it, returns the left channel. */
    private short[] savedWav(String name) throws Exception {
        save(saveDialog(), name, 0, false);
        await(() -> ShadowDialog.getLatestDialog() instanceof AudioDetailDialog);
        return wavSamples(new File(AudioPaths.getAudiosDir(app), name + ".wav"));
    }

    private static String text(Dialog d) {
        return ((EditText) d.findViewById(R.id.filename)).getText().toString();
    }

    private static void save(Dialog d, String name, int type, boolean fade) {
        ((EditText) d.findViewById(R.id.filename)).setText(name);
        ((Spinner) d.findViewById(R.id.ringtone_type)).setSelection(type);
        ((CheckBox) d.findViewById(R.id.rbFadeInOut)).setChecked(fade);
        d.findViewById(R.id.save).performClick();
    }

    /**
     * Tries up to 1000 times with 20 ms sleeps, idling the main looper each time so posted UI work
     * runs. It returns the first result that is neither null nor FALSE.
     */
    private static Object await(Callable<Object> c) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object v = c.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Checks the 44-byte header against the data, returns the left channel. */
    static short[] wavSamples(File f) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Both size fields must match the file length, so the header agrees with the data actually
        // written.
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals(b.capacity() - 44, b.getInt(40));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        short[] s = new short[(b.capacity() - 44) / 4];
        // Each frame is 4 bytes (left, right); only the left sample at 44 + 4i is kept.
        for (int i = 0; i < s.length; i++) s[i] = b.getShort(44 + 4 * i);
        return s;
    }

    /** Decodes the MP3 with jump3r, as a player would. */
    static short[] mp3Samples(File mp3) throws Exception {
        // The decoded WAV is written next to the MP3, under the MP3's name with .wav added.
        File wav = new File(mp3.getPath() + ".wav");
        new de.sciss.jump3r.Main().run(new String[]{"--decode", "--silent", mp3.getPath(), wav.getPath()});
        return wavSamples(wav);
    }

    private static void assertDuration(short[] s, long[] t, double slack) {
        double seconds = s.length / 44100.0;
        // A take must last at least from the end of the start tap to the start of the stop tap
        // (less 6 ms), and at most the full span of both taps plus slack.
        assertTrue(seconds + " s", seconds >= (t[2] - t[1]) / 1000.0 - 0.006 && seconds <= (t[3] - t[0]) / 1000.0 + slack);
    }

    /** The take's last half second is the bass loop: its pitch (110 Hz, as in bass0.wav) and level. */
    private static void assertBassTail(short[] s) {
        int crossings = 0;
        // The window is 22000 samples, about 0.5 s at 44100 Hz; at 110 Hz, two sign changes per
        // period give about 110 crossings.
        for (int i = s.length - 24000; i < s.length - 2000; i++) if ((s[i] < 0) != (s[i + 1] < 0)) crossings++;
        assertEquals(110, crossings, 8);
        assertTrue(peak(s, s.length - 24000, s.length - 2000) > 14000);
    }

    private static int peak(short[] s, int from, int to) {
        int p = 0;
        for (int i = from; i < to; i++) p = Math.max(p, Math.abs(s[i]));
        return p;
    }
}
