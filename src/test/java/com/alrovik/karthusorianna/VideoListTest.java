/*
 * Exercises the saved-video list and its thumbnail loader against files created in the app's
 * videos directory. Each file gets a chosen modification time and a fake frame through
 * ShadowMediaMetadataRetriever. The first test checks order and row contents, drives the edit
 * dialog to share and then to delete, and waits for the list to reload. The second checks that a
 * reused ImageView ends up with the thumbnail of the last path it was given. Asynchronous loading
 * is awaited by settle, which mixes real sleeps with main-looper idling.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovik.karthusorianna.activitys.VideoListActivity;
import com.alrovik.karthusorianna.image.RecyclingBitmapDrawable;
import com.alrovik.karthusorianna.media.VideoThumbnailManager;
import com.alrovik.karthusorianna.recorder.AudioPaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** VideoListActivity: rows newest first with thumbnail and time, share or delete; VideoThumbnailManager. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {
    /**
     * This is the application TestApp set up for this test; it is used for the videos directory
     * and for plain ImageViews.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times, sleeping 25 ms and then running queued main-looper tasks, so
     * background work that posts back gets at most about five seconds. On timeout it returns
     * silently and leaves the next assertion to fail.
     */
    static void settle(BooleanSupplier done) throws Exception {
        for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Thumbnails are told apart by bitmap width, because the frames made in these tests are 8 or 9
     * pixels wide.
     */
    static int thumbWidth(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    /**
     * Creates an empty file so it exists and can carry the given modification time. It also
     * registers an 8x6 frame at time 1, so the retriever shadow returns a bitmap for this path.
     */
    File video(String name, long time) throws Exception {
        File f = new File(AudioPaths.getVideosDir(ctx), name);
        new FileOutputStream(f).close();
        f.setLastModified(time);
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1L, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        return f;
    }

    @Test
    public void listsVideosNewestFirstToShareOrDelete() throws Exception {
        File old = video("a.mp4", 1000000000000L), recent = video("b.mp4", 1600000000000L);
        VideoListActivity a = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.videoListView);
        // Three entries are expected: the ad header plus the two videos.
        settle(() -> list.getAdapter().getCount() == 3);
        assertTrue(list.getAdapter().getItem(0) instanceof View); // the native ad header
        assertEquals(recent, list.getAdapter().getItem(1));
        assertEquals(old, list.getAdapter().getItem(2));
        View row = list.getAdapter().getView(1, null, list);
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        settle(() -> icon.getDrawable() != null);
        assertTrue(icon.getDrawable() instanceof RecyclingBitmapDrawable);
        // The row label is the file's modification time formatted in the default time zone, so the
        // expected string is built the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1600000000000L)),
                ((TextView) row.findViewById(R.id.fileName)).getText().toString());

        // The edit icon opens a dialog. The steps below show that OK shares the video and Cancel
        // deletes it.
        row.findViewById(R.id.ivEdit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butOK).performClick();
        // The share dialog is added by a fragment transaction that runs later; executing pending
        // transactions lets findFragmentByTag see it.
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals(recent.getAbsolutePath(), a.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment")
                .getArguments().getString("ARGS_SHARE_VIDEO_PATH"));

        row.findViewById(R.id.ivEdit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.butCancel).performClick();
        assertFalse(recent.exists());
        settle(() -> list.getAdapter().getCount() == 2); // reloaded on the delete broadcast
        assertEquals(old, list.getAdapter().getItem(1));
        a.findViewById(R.id.back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void thumbnailOnlyForTheRowStillShowingItsFile() throws Exception {
        // No file exists for the second path; only its registered 9x9 frame matters.
        String first = video("c.mp4", 0).getPath(), second = "/d.mp4";
        ShadowMediaMetadataRetriever.addFrame(second, 1L, Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888));
        VideoThumbnailManager.ThumbnailLoader loader = VideoThumbnailManager.getInstance().getThumbnailLoader();
        ImageView row = new ImageView(ctx), other = new ImageView(ctx);
        loader.loadThumbnail(second, other);
        settle(() -> other.getDrawable() != null);
        loader.loadThumbnail(first, row);
        loader.loadThumbnail(second, row); // the row is reused before the first thumbnail is made
        // Real time is given for both decodes to run in the background, then one idle delivers
        // their results. The result for the first path must not land on the reused row.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No settle follows, so the width check below passes only if loadThumbnail sets the
        // drawable at once.
        loader.loadThumbnail(first, other);
        assertEquals(8, thumbWidth(other)); // made meanwhile, kept in the memory cache
        // The row keeps the 9-pixel frame of the path it was given last.
        assertEquals(9, thumbWidth(row));
    }
}
