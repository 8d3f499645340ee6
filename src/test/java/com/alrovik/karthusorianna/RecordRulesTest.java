/*
 * Unit tests, run under Robolectric, for the pieces a recording is built from: the 44-byte WAV
 * header, the volume history kept per record, the decoder's bit-width and channel conversions, the
 * resampler, and whole-file decoding through the shadowed MediaExtractor and MediaCodec. The
 * helpers cat, le and resample turn short samples into native-order byte streams and back, so each
 * test feeds raw PCM bytes in and reads samples out. crossings, peak and atLimit then measure
 * pitch, level and clipping. The two decoder tests register a descriptor transform and an
 * extractor track first, because the shadow extractor finds tracks by the data-source name that
 * transform returns.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;

import android.media.MediaFormat;

import com.alrovik.karthusorianna.audio.pcm.exception.ConversionException;
import com.alrovik.karthusorianna.audio.pcm.resample.Resampler;
import com.alrovik.karthusorianna.codec.decoder.AudioDecoder;
import com.alrovik.karthusorianna.codec.wav.WavHeaderWriter;
import com.alrovik.karthusorianna.recorder.StreamRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The rules the recording rests on: WAV header, volume history, decoder conversions, resampling. */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    @Test
    public void wavHeaderDescribes16BitPcm() {
        // The third argument counts frames: 1000 stereo 16-bit frames make 4000 data bytes, and
        // the byte rate is 22050 × 4.
        ByteBuffer h = ByteBuffer.wrap(WavHeaderWriter.createHeader(22050, 2, 1000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, h.capacity());
        assertEquals("RIFF", new String(h.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 4000 data
        // bytes.
        assertEquals(36 + 4000, h.getInt(4));
        assertEquals(1, h.getShort(20)); // PCM
        assertEquals(22050 * 4, h.getInt(28)); // byte rate
        assertEquals(4, h.getShort(32)); // block align
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(4000, h.getInt(40));
    }

    @Test
    public void volumeChangeCountsFromItsMoment() throws Exception {
        StreamRecord r = new StreamRecord(1, 1, System.currentTimeMillis(), true, 80);
        long before = System.currentTimeMillis();
        // The sleeps keep the three timestamps apart, so each volumeAt query falls strictly
        // between two changes and must return the latest change made at or before that moment.
        Thread.sleep(5);
        r.addVolume(30);
        long change = System.currentTimeMillis();
        Thread.sleep(5);
        r.addVolume(60);
        assertEquals(80, r.volumeAt(before));
        assertEquals(30, r.volumeAt(change));
        assertEquals(60, r.volumeAt(System.currentTimeMillis()));
    }

    @Test
    public void decoderConvertsWidthAndChannels() {
        // Widening 8-bit to 16-bit shifts the sample into the high byte: 64 × 256 = 16384.
        assertArrayEquals(le(16384), AudioDecoder.convertBitWidth(1, 2, new byte[]{64}));
        // Narrowing keeps only the high byte: 16384 gives 64 and -16384 gives -64.
        assertArrayEquals(new byte[]{64, -64}, AudioDecoder.convertBitWidth(2, 1, cat(le(16384), le(-16384))));
        // Mono to stereo copies each sample to both sides, at either sample width.
        assertArrayEquals(cat(le(300), le(300)), AudioDecoder.convertFormat(1, 2, 2, le(300)));
        assertArrayEquals(new byte[]{5, 5, 7, 7}, AudioDecoder.convertFormat(1, 2, 1, new byte[]{5, 7}));
        // Stereo to mono averages each pair: (100 + 300) / 2 = 200, and in 8-bit (10 + 20) / 2 =
        // 15 and (30 + 50) / 2 = 40.
        assertArrayEquals(le(200), AudioDecoder.convertFormat(2, 1, 2, cat(le(100), le(300))));
        assertArrayEquals(new byte[]{15, 40}, AudioDecoder.convertFormat(2, 1, 1, new byte[]{10, 20, 30, 50}));
    }

    @Test
    public void resamplerKeepsLengthRatioPitchAndPeak() throws Exception {
        short[] tone = new short[11025]; // 0.5 s of 1 kHz at 22050 Hz
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / 22050.0));
        short[] up = resample(tone, 22050, 44100, true);
        assertEquals(22050, up.length);
        // A 1 kHz sine crosses zero about 1000 times in 0.5 s at either rate, so equal counts show
        // that the pitch is kept.
        assertEquals(crossings(tone), crossings(up), 2);
        assertEquals(20000, peak(up), 400);
        // Halving the rate of 11025 samples gives 5512.5, which is rounded up to 5513.
        assertEquals(5513, resample(tone, 22050, 11025, true).length);

        short[] square = new short[2205]; // full-scale 500 Hz square: the filter rings over full scale
        // Each half period is 22 samples, so a period is 44 samples, about 501 Hz at 22050 Hz.
        for (int i = 0; i < square.length; i++) square[i] = (short) ((i / 22) % 2 == 0 ? 32767 : -32767);
        short[] clipped = resample(square, 22050, 44100, false), scaled = resample(square, 22050, 44100, true);
        // A single pass lets the filter's overshoot pile up at the 16-bit limit, while the
        // two-pass run still peaks at full scale with at most 2 samples at the limit.
        assertTrue(atLimit(clipped) > 20);
        assertEquals(32767, peak(scaled), 1);
        assertTrue(atLimit(scaled) <= 2);
    }

    @Test
    public void decodedClipIsResampledWhole() throws Exception {
        short[] clip = new short[11025]; // 0.5 s mono at 22050 Hz, as a device decoder hands it out
        for (int i = 0; i < clip.length; i++) clip[i] = (short) (10000 * Math.sin(2 * Math.PI * 441 * i / 22050.0));
        // Every descriptor maps to the name "clip", which is the name the track is added under on
        // the next line.
        DataSource.setFileDescriptorTransform((fd, off) -> "clip");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("clip"),
                MediaFormat.createAudioFormat("audio/mpeg", 22050, 1), cat(clip));
        // The shadow codec copies each input buffer to its output, so the decoder receives the PCM
        // unchanged.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(2304, 2304, (in, out) -> out.put(in)));
        File pcm = File.createTempFile("clip", ".pcm");
        new AudioDecoder(2, 2, 44100).decodeDescriptor(new FileInputStream(pcm).getFD(), pcm.getPath(), 0, 1);
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(pcm.toPath())).order(ByteOrder.nativeOrder());
        // 11025 mono samples at 22050 Hz become 22050 frames at 44100 Hz, each 4 bytes as stereo
        // 16-bit.
        assertEquals(22050 * 4, b.capacity());
        assertEquals(b.getShort(4 * 22000), b.getShort(4 * 22000 + 2)); // stereo
        int tail = 0;
        // This scans the last 450 frames, about 10 ms; a peak above 8000 out of 10000 shows the
        // clip's end was not dropped.
        for (int i = 21600; i < 22050; i++) tail = Math.max(tail, Math.abs(b.getShort(4 * i)));
        assertTrue("the clip's end is kept", tail > 8000);
    }

    @Test
    public void decoderTellsASourceWithoutAudio() throws Exception {
        DataSource.setFileDescriptorTransform((fd, off) -> "film");
        // The only track is video, so no audio track can be selected.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("film"), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[16]);
        File pcm = File.createTempFile("film", ".pcm");
        assertThrows(ConversionException.class,
                () -> new AudioDecoder().decodeDescriptor(new FileInputStream(pcm).getFD(), pcm.getPath(), 0, 1));
    }

    private static short[] resample(short[] in, int from, int to, boolean twoPass) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole conversion runs inside the constructor, so the output stream is complete once
        // the constructor returns.
        new Resampler(new ByteArrayInputStream(cat(in)), out, from, to, 2, 2, 1, Integer.MAX_VALUE, 0.0, 0, twoPass);
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        short[] s = new short[b.capacity() / 2];
        b.asShortBuffer().get(s);
        return s;
    }

    /**
     * Yields v truncated to a short, as 2 bytes in native order.
     */
    private static byte[] le(int v) {
        return cat((short) v);
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** Samples as native-order 16-bit PCM (little-endian on Arm and x86). */
    private static byte[] cat(short... s) {
        ByteBuffer b = ByteBuffer.allocate(2 * s.length).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(s);
        return b.array();
    }

    private static int crossings(short[] s) {
        int n = 0;
        // A sine changes sign twice per period.
        for (int i = 1; i < s.length; i++) if ((s[i - 1] < 0) != (s[i] < 0)) n++;
        return n;
    }

    private static int peak(short[] s) {
        int p = 0;
        for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    private static int atLimit(short[] s) {
        int n = 0;
        // Counts samples sitting at either end of the 16-bit range.
        for (short v : s) if (v >= 32767 || v <= -32768) n++;
        return n;
    }
}
