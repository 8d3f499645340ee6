/*
 * Runs CropImageActivity on real JPEG files written to the cache directory and checks the size of
 * the crop it returns against the preview it shows. It also calls BitmapUtils' scaling, loading
 * and logo stamping directly. crop() is the shared driver: it waits for the activity to finish
 * loading, accepts the offered window and reports the result size. It leaves the window's own
 * pixels in a field for the tests to inspect. Native graphics mode gives bitmaps real pixels, so
 * encoding, decoding and pixel reads behave as on a device.
 */
package com.alrovik.karthusorianna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.alrovik.karthusorianna.activitys.CropImageActivity;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.sharing.BitmapUtils;
import com.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** CropImageActivity on a 1280x1000 screen (944 px above the 56 px button bar), and BitmapUtils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h1000dp-mdpi")
public class CropImageTest {
    Context ctx = RuntimeEnvironment.getApplication();
    Bitmap window; // the last crop window's pixels

    /**
     * Writes a solid red JPEG of the given size; the red lets the logo test tell picture pixels
     * from logo pixels.
     */
    File picture(String name, int w, int h) throws Exception {
        File f = new File(ctx.getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** Crops the picture with the window as offered; returns the result's size, or null if the screen closed. */
    String crop(File f) throws Exception {
        CropImageActivity a = Robolectric.buildActivity(CropImageActivity.class,
                new Intent(ctx, CropImageActivity.class).setData(Uri.fromFile(f))).setup().get();
        // Polls at most 200 times. Each round sleeps 25 ms of real time for work off the main
        // thread and advances the paused main looper by 100 ms. It stops once the activity is
        // finishing or shows its button bar.
        for (int n = 0; n < 200 && !a.isFinishing() && a.findViewById(R.id.buttonLayout).getVisibility() != View.VISIBLE; n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Closing instead of showing the buttons is how a failed load shows up, and callers get
        // null for it.
        if (a.isFinishing()) return null;
        a.findViewById(R.id.buttonYes).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        String path = shadowOf(a).getResultIntent().getStringExtra("EXTRA_CROP_RESULT");
        // Every crop is expected at this same path, so a later crop overwrites an earlier one.
        assertEquals(new File(AudioPaths.getTempDir(ctx), "crop_temp.jpg").getPath(), path);
        Bitmap out = BitmapFactory.decodeFile(path);
        CropImageView view = (CropImageView) a.findViewById(R.id.preview);
        window = view.getCroppedImage();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Output and crop window must share an aspect ratio within 0.01, so the output is the
        // window scaled rather than a different cut.
        assertEquals(out.getWidth() / (float) out.getHeight(), window.getWidth() / (float) window.getHeight(), 0.01);
        return out.getWidth() + "x" + out.getHeight() + " from " + shown.getWidth() + "x" + shown.getHeight();
    }

    /**
     * Worked example: a 4:3 picture 943 px high is about 943 × 4/3 ≈ 1258 px wide. A 16:9 window
     * on that preview is at most about 1258x708, so 1280x720 is passed over for 960x540.
     */
    @Test
    public void cropReturnsLargestSizeThePreviewAllows() throws Exception {
        // 1280x720 does not fit the preview's width
        assertEquals("960x540 from 1258x943", crop(picture("big.jpg", 2000, 1500)));
        assertEquals(2000, window.getWidth()); // cut from the picture itself, not the scaled preview
    }

    @Test
    public void chooseSizeAndFitToTargetSize() throws Exception {
        // A 1280x720 picture fits the 1280 px width unscaled, so the full 1280x720 is returned.
        assertEquals("1280x720 from 1280x720", crop(picture("hd.jpg", 1280, 720)));
        // A 1000x1300 picture fills the 944 px height at 944 × 1000/1300 ≈ 726 px wide, too narrow
        // for 960, so 640x360 is returned.
        assertEquals("640x360 from 726x944", crop(picture("tall.jpg", 1000, 1300)));
        assertEquals("320x240 from 1258x943", crop(picture("small.jpg", 400, 300))); // the picture limits
    }

    @Test
    public void unreadablePictureShowsErrorAndCloses() throws Exception {
        File junk = new File(ctx.getCacheDir(), "junk.jpg");
        // Three bytes are not a decodable image, so loading fails.
        new FileOutputStream(junk).write(new byte[]{1, 2, 3});
        assertNull(crop(junk));
        assertEquals(ctx.getString(R.string.photo_proccess_error), ShadowToast.getTextOfLatestToast());
        // A file that does not exist ends the same way: the screen closes and crop returns null.
        assertNull(crop(new File(ctx.getCacheDir(), "missing.jpg")));
    }

    @Test
    public void bitmapUtilsScalesKeepingRatio() throws Exception {
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        // The result must fit inside 200x300 keeping 2:1. The scale is min(200/1000, 300/500) =
        // 0.2, giving 200x100.
        Bitmap s = BitmapUtils.scaleBitmap(wide, 200, 300, true);
        assertEquals("200x100", s.getWidth() + "x" + s.getHeight());
        // Same rule for a tall picture: min(300/500, 200/1000) = 0.2 gives 100x200.
        s = BitmapUtils.scaleBitmap(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888), 300, 200, true);
        assertEquals("100x200", s.getWidth() + "x" + s.getHeight());
        // With false, the same bitmap instance comes back unscaled, even though 1000x500 lies
        // outside 2000x100.
        assertSame(wide, BitmapUtils.scaleBitmap(wide, 2000, 100, false));
        // 4000 px wide: halved until the half side is within the request and 3/4 of the screen
        Bitmap l = BitmapUtils.loadScaledBitmap(ctx, Uri.fromFile(picture("huge.jpg", 4000, 3000)), 1280, 944);
        // Two halvings take 4000 to 1000 and 3000 to 750.
        assertEquals("1000x750", l.getWidth() + "x" + l.getHeight());
        // An unreadable URI yields null rather than an exception.
        assertNull(BitmapUtils.loadScaledBitmap(ctx, Uri.fromFile(new File("/nonexistent.jpg")), 100, 100));
    }

    @Test
    public void logoGoesBottomRight() throws Exception {
        Bitmap b = BitmapFactory.decodeFile(BitmapUtils.addLogoToFile(ctx, picture("p.jpg", 640, 480).getPath()));
        assertEquals(640, b.getWidth());
        assertTrue(Color.red(b.getPixel(100, 100)) > 200 && Color.green(b.getPixel(100, 100)) < 60);
        // On a 640x480 picture the logo spans x 450 to 610 (640 − 30 − 160) and y 402 to 450 (480
        // − 30 − 48), so this pixel sits at its centre.
        int logo = b.getPixel(530, 426); // 160x48 logo, 30 px in from the corner
        assertTrue(Color.red(logo) > 200 && Color.green(logo) > 100 && Color.blue(logo) < 60);
        // This corner pixel lies in the 30 px margin outside the logo, so it still shows the
        // picture's red.
        assertTrue(Color.green(b.getPixel(630, 470)) < 60);
        b = BitmapFactory.decodeFile(BitmapUtils.addLogoToFile(ctx, picture("s.jpg", 100, 40).getPath()));
        // A 100x40 picture, smaller than the logo, comes back enlarged to the logo's own 160x48.
        assertEquals("160x48", b.getWidth() + "x" + b.getHeight()); // room for the logo
    }
}
