/*
 * Robolectric tests for the screen that turns a recording and a picture into a video, and for the
 * encoder itself. setUp routes every file-descriptor source to one registered 2.5 s PCM track and
 * installs codec shadows that copy or shrink buffers. The RecMuxer shadow logs each track and
 * sample, so tests can count encodes and check timestamps. Encoding runs off the main thread, so
 * tests poll for toasts while idling the looper, and the first frame given to the video encoder is
 * kept to check whether the logo was drawn.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrovik.karthusorianna.activitys.AudioToMVActivity;
import com.alrovik.karthusorianna.activitys.CropImageActivity;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.recorder.AudioToVideoEncoder;
import com.android.vending.billing.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioToMVActivity: playback, switching the picture, remove logo, save, share; the encoder's tracks and times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioToVideoTest.RecMuxer.class)
public class AudioToVideoTest {
    /** Logs each muxer track (mime, size) and sample (track@time). */
    @Implements(MediaMuxer.class)
    public static class RecMuxer extends ShadowMediaMuxer {
        /**
         * Static because the shadow methods are static; setUp clears it before each test.
         */
        static List<String> log = new ArrayList<>();

        /**
         * Logs a video track as its mime plus width x height, for example video/avc 96x48, and an
         * audio track as its mime plus sample-rate/channel-count. It then delegates, so the parent
         * shadow still assigns the track index.
         */
        @Implementation
        protected static int nativeAddTrack(long h, String[] k, Object[] v) {
            List<String> keys = Arrays.asList(k);
            log.add(v[keys.indexOf("mime")] + " " + (keys.contains("width") ? v[keys.indexOf("width")] + "x" + v[keys.indexOf("height")]
                    : v[keys.indexOf("sample-rate")] + "/" + v[keys.indexOf("channel-count")]));
            return ShadowMediaMuxer.nativeAddTrack(h, k, v);
        }

        /**
         * Logs the track index and the presentation time in microseconds, for example 1@1000000
         * for track 1 at 1 s, then passes the sample on.
         */
        @Implementation
        protected static void nativeWriteSampleData(long h, int t, ByteBuffer b, int o, int s, long us, int f) {
            log.add(t + "@" + us);
            ShadowMediaMuxer.nativeWriteSampleData(h, t, b, o, s, us, f);
        }
    }

    /** MediaStore's scanFile, which the camera intent's file Uri goes through as on a device. */
    public static class MediaStub extends ContentProvider {
        /**
         * Answers every call, whatever the method, with a bundle whose EXTRA_STREAM is a fixed
         * image Uri.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return b;
        }
        /**
         * The remaining provider methods return empty results, since the test only goes through
         * call.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    Context ctx = RuntimeEnvironment.getApplication();
    File audio;
    static byte[] frame; // the first picture given to the H.264 encoder (NV12)

    @Before
    public void setUp() throws Exception {
        // An empty file is enough, because the extractor reads the track registered for the mapped
        // source rather than the file's bytes.
        audio = new File(AudioPaths.getAudiosDir(ctx), "rec.mp3");
        new FileOutputStream(audio).close();
        RecMuxer.log.clear();
        frame = null;
        // Every file-descriptor source is mapped to the name rec, so the extractor finds the
        // registered track whichever file was opened.
        DataSource.setFileDescriptorTransform((fd, off) -> "rec"); // 2.5 s of 16-bit stereo at 44100 Hz
        // 441000 bytes / (44100 Hz × 2 channels × 2 bytes) = 2.5 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("rec"), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[441000]);
        // The mp3 decoder copies its input to its output unchanged, so the PCM equals the
        // extractor's bytes.
        ShadowMediaCodec.addDecoder("audio/mpeg", new CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // The AAC encoder consumes each non-empty input and emits 400 bytes for it.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new CodecConfig(4096, 4096, (in, out) -> {
            if (in.hasRemaining()) { in.position(in.limit()); out.put(new byte[400]); }
        }));
        // The H.264 encoder copies the first frame it receives for lumaAtLogo and emits 300 bytes
        // per non-empty input. Its 1 MB input buffer holds a 640x480 NV12 frame of 460800 bytes.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(1 << 20, 1024, (in, out) -> {
            if (frame == null) in.duplicate().get(frame = new byte[in.remaining()]);
            if (in.hasRemaining()) { in.position(in.limit()); out.put(new byte[300]); }
        }));
        // The player sees the recording as 2500 ms long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    /**
     * Opens the screen for the recording: save true is save-as-video mode, and false is share
     * mode.
     */
    AudioToMVActivity start(boolean save) {
        return Robolectric.buildActivity(AudioToMVActivity.class, new Intent().putExtra("EXTRA_IS_SAVE_AS_VIDEO", save)
                .putExtra("EXTRA_AUDIO_PATH", audio.getPath())).setup().get();
    }

    /** Lets the background encode finish and its result reach the main thread. */
    static String toastAfter(int count) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 s, until count toasts have been shown, idling
        // the looper each round so results posted from the worker thread run. It returns the
        // latest toast even on timeout.
        for (int n = 0; n < 400 && ShadowToast.shownToastCount() < count; n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts video tracks added, which is one for each encode run.
     */
    static long encodes() {
        return RecMuxer.log.stream().filter(s -> s.startsWith("video")).count();
    }

    static int lumaAtLogo() { // 640x480 background, 160x48 logo 30 px from the bottom right
        // Offset 426 × 640 + 530 is the Y byte at row 426, column 530. The logo spans x 450..610
        // and y 402..450 (640 − 30 − 160 and 480 − 30 − 48), so that point lies inside it.
        return frame[426 * 640 + 530] & 0xff;
    }

    /**
     * Simulates the crop screen returning a 320x240 JPEG for request code 3.
     */
    void cropped(AudioToMVActivity a) throws Exception {
        File f = new File(ctx.getCacheDir(), "c.jpg");
        FileOutputStream out = new FileOutputStream(f);
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).callOnActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("EXTRA_CROP_RESULT", f.getPath()));
    }

    /**
     * Plays the audio and replaces the picture through the camera and through the gallery, each
     * followed by a crop.
     */
    @Test
    public void playsAudioAndSwitchesPictureThroughCrop() throws Exception {
        AudioToMVActivity a = start(true);
        // 2.5 s shows as 00:02, and the seek bar's maximum is the duration in ms.
        assertEquals("00:02", text(a, R.id.tvAudioTime));
        assertEquals(2500, ((SeekBar) a.findViewById(R.id.sbProgress)).getMax());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivLogo).getVisibility());
        a.findViewById(R.id.ibPlay).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.ibPlay).getVisibility());
        // After 1.1 s of playback the current time reads 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(a, R.id.tvCurrentTime));

        Robolectric.setupContentProvider(MediaStub.class, "media");
        a.findViewById(R.id.ibSwitchImage).performClick();
        // The first option starts image capture for request 2 with an output Uri; a successful
        // result leads straight to the crop screen with request 3, for a file in the temp
        // directory.
        ShadowDialog.getLatestDialog().findViewById(R.id.but1).performClick();
        IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(2, camera.requestCode);
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(3, crop.requestCode);
        assertEquals(AudioPaths.getTempDir(ctx), new File(crop.intent.getData().getPath()).getParentFile());

        a.findViewById(R.id.ibSwitchImage).performClick();
        // The second option picks from the gallery with request 1, and the picked Uri is passed
        // unchanged to the crop screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.but2).performClick();
        IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(a).getNextStartedActivityForResult().intent.getData());
        cropped(a);
        // Once the crop returns, the picture view shows the 320 px wide result.
        assertEquals(320, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.ivMVImage)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void playerIsReleasedWithTheScreenAndUnreadableAudioDoesNotPlay() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps every player created and makes calls in a wrong state fail the test.
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // as on a device
            players.add(s);
        });
        ActivityController<AudioToMVActivity> screen = Robolectric.buildActivity(AudioToMVActivity.class,
                new Intent().putExtra("EXTRA_AUDIO_PATH", audio.getPath())).setup();
        screen.get().findViewById(R.id.ibPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Tearing down the screen releases the player, leaving it in END.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // A source that throws leaves the play button visible, so playback never started.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/no/such.mp3"), new IOException());
        AudioToMVActivity a = Robolectric.buildActivity(AudioToMVActivity.class,
                new Intent().putExtra("EXTRA_AUDIO_PATH", "/no/such.mp3")).setup().get();
        a.findViewById(R.id.ibPlay).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ibPlay).getVisibility());
    }

    /**
     * Saving writes one timestamp-named mp4 that includes the logo and shows its path. A second
     * save with nothing changed toasts without encoding, a new crop encodes again, and a missing
     * recording gives the save-failed toast.
     */
    @Test
    public void saveEncodesOncePerPicture() throws Exception {
        AudioToMVActivity a = start(true);
        a.findViewById(R.id.butSave).performClick();
        assertEquals(ctx.getString(R.string.save_succeed), toastAfter(1));
        File[] videos = AudioPaths.getVideosDir(ctx).listFiles();
        assertEquals(1, videos.length);
        // The name is a four-digit group followed by five two-digit groups joined by dashes, and
        // the file must not be empty.
        assertTrue(videos[0].getName().matches("\\d{4}(-\\d\\d){5}\\.mp4") && videos[0].length() > 0);
        assertTrue(text(a, R.id.tvFileName).endsWith(videos[0].getAbsolutePath()));
        // A bright Y value at the logo point means the logo was drawn into the frame.
        assertTrue(lumaAtLogo() > 100); // the logo is in the picture
        // The second toast appears at once with no new video track, so an unchanged save does not
        // encode.
        a.findViewById(R.id.butSave).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, encodes());

        // A new crop changes the picture, so the next save encodes again.
        cropped(a);
        a.findViewById(R.id.butSave).performClick();
        toastAfter(3);
        assertEquals(2, encodes());
        // With the recording gone, the next encode fails.
        audio.delete();
        cropped(a);
        a.findViewById(R.id.butSave).performClick();
        assertEquals(ctx.getString(R.string.save_failed), toastAfter(4));
    }

    /**
     * Ticking remove-logo before buying opens a dialog and leaves the box unticked and the logo
     * shown. Pressing OK on the dialog while the feature is paid unlocks the box, and a save
     * afterwards encodes again without the logo.
     */
    @Test
    public void removeLogoOnlyOnceBoughtAndTickedAfterASaveEncodesAgain() throws Exception {
        AudioToMVActivity a = start(true);
        a.findViewById(R.id.butSave).performClick();
        toastAfter(1);
        assertTrue(lumaAtLogo() > 100);
        // Cleared so the encoder shadow captures the first frame of the next encode.
        frame = null;
        CheckBox box = (CheckBox) a.findViewById(R.id.rbRemoveLogo);
        box.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivLogo).getVisibility());
        try {
            // The paid flag is reset in finally so later tests start unpaid; the box stays usable
            // after that.
            Billing.setPaid(BillingItems.Product.REMOVE_LOGO.getFeatureKey(), true);
            ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        } finally {
            Billing.setPaid(BillingItems.Product.REMOVE_LOGO.getFeatureKey(), false);
        }
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals(View.GONE, a.findViewById(R.id.ivLogo).getVisibility());
        // The picture is unchanged, yet the logo setting changed, so a second encode runs and the
        // logo point is now dark.
        a.findViewById(R.id.butSave).performClick();
        toastAfter(ShadowToast.shownToastCount() + 1);
        assertEquals(2, encodes());
        assertTrue(lumaAtLogo() < 100);
    }

    /**
     * Share mode hides Save. Sharing encodes first: a failed encode shows one toast and starts
     * nothing, and a working one sends the video.
     */
    @Test
    public void shareEncodesFirstThenSends() throws Exception {
        AudioToMVActivity a = start(false);
        assertEquals(View.GONE, a.findViewById(R.id.butSave).getVisibility());
        audio.delete();
        a.findViewById(R.id.ibShareOther).performClick();
        assertEquals(ctx.getString(R.string.save_failed), toastAfter(1));
        // Waiting 300 ms more and idling shows that no second attempt follows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount()); // no endless retry, nothing shared
        assertNull(shadowOf(a).getNextStartedActivity());

        // With the recording back, sharing encodes and starts an intent whose EXTRA_INTENT carries
        // the video file as EXTRA_STREAM.
        new FileOutputStream(audio).close();
        a.findViewById(R.id.ibShareOther).performClick();
        toastAfter(2);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(AudioPaths.getVideosDir(ctx).listFiles()[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The second share target reuses the encoded video, so the encode count stays at one.
        a.findViewById(R.id.ibShareYoutube).performClick();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, encodes());
    }

    /**
     * Encodes the 2.5 s recording over a 100x50 bitmap directly and checks the track order, the
     * frame times and the audio times.
     */
    @Test
    public void encoderMuxesAacAndH264FramesOverTheAudio() throws Exception {
        File out = new File(ctx.getCacheDir(), "v.mp4");
        new AudioToVideoEncoder(audio.getPath(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), out.getPath()).encode();
        // The audio track is added first, then the video track, whose size is reduced to 96x48.
        assertEquals(Arrays.asList("audio/mp4a-latm 44100/2", "video/avc 96x48"), RecMuxer.log.subList(0, 2));
        List<String> video = new ArrayList<>();
        long lastAudio = -1;
        // Track 1 samples are video; every other line is an audio sample, whose time must rise
        // strictly.
        for (String s : RecMuxer.log.subList(2, RecMuxer.log.size())) {
            if (s.startsWith("1@")) video.add(s);
            else { long t = Long.parseLong(s.substring(2)); assertTrue(t > lastAudio); lastAudio = t; }
        }
        // Video frames come at 0, 1 and 2 s, then once more at 2.5 s, where the audio ends.
        assertEquals(Arrays.asList("1@0", "1@1000000", "1@2000000", "1@2500000"), video);
        // The last audio sample starts within the final 100 ms of the 2.5 s.
        assertTrue(lastAudio > 2400000 && lastAudio < 2500000);
        // No file named after the output plus .pcm remains once encoding is done.
        assertFalse(new File(out.getPath() + ".pcm").exists());
    }
}
