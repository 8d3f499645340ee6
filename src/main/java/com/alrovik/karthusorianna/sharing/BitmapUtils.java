/*
 * Loads, rotates, resizes and stamps bitmaps. loadScaledBitmap reads only the image bounds first
 * and picks a power-of-two sample size from them. It then decodes the image and corrects its EXIF
 * rotation through getExifRotation. scaleBitmap fits a bitmap to a requested box while keeping its
 * aspect ratio. The addLogo methods draw a logo in the lower right corner, save the result with
 * saveJpeg to a fixed temporary file, and recycle the bitmaps they used.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.lordavia.common.util.Logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides flexible functions for loading bitmap scaled or resized via strategies.
 */
public class BitmapUtils {

    /**
     * Loads bitmap and scales to a proper size.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri,
            int requestWidth, int requestHeight) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills outWidth and outHeight without allocating pixels. A stream that
        // cannot be opened returns null.
        options.inJustDecodeBounds = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception ex) {
            Logger.warn("BitmapUtil", ex);
            return null;
        }

        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        if (bmpWidth <= 0 || bmpHeight <= 0) {
            return null;
        }

        float targetWidth = requestWidth;
        float targetHeight = requestHeight;
        boolean scaled = true;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // A non-positive requested size means the screen size is used. The screen is measured in
        // dp but compared with the bitmap in pixels, and a bitmap smaller than it is decoded at
        // full size without sampling.
        if (targetWidth <= 0 || targetHeight <= 0) {
            // Falls back to the screen size in dp
            float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
            float screenHeight = displayMetrics.heightPixels / displayMetrics.density;
            if (bmpWidth < screenWidth && bmpHeight < screenHeight) {
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                scaled = false;
            } else {
                targetWidth = screenWidth;
                targetHeight = screenHeight;
            }
        }
        if (scaled) {
            // Decodes with inSampleSize
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            // Sets scale of decoded bitmap
            int inSampleSize = 1;
            // Requested size for adjusting inSampleSize
            long requestSize;
            // The larger of the two target sides, each capped at the bitmap's own size.
            int shortSize = (int) Math.max(
                    targetHeight > bmpHeight ? bmpHeight : targetHeight,
                    targetWidth > bmpWidth ? bmpWidth : targetWidth);
            int height = bmpHeight / 2;
            int width = bmpWidth / 2;
            // Deduces inSampleSize of power of 2
            final long max = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
            final float MAX_THRESHOLD = 0.75f;
            // Halving starts from half the bitmap, so the loop stops one step before the limit.
            // Example: a 4000x3000 image, a 1000x800 request and a 1920 px long screen give
            // shortSize 1000. Halves of 2000 go to 1000, which is neither above 1000 nor above
            // 1440, so inSampleSize is 2 and the decoded image is 2000x1500.
            while ((requestSize = Math.max(height, width)) > shortSize
                    || requestSize > MAX_THRESHOLD * max) {
                // Ends the loop once halving reaches zero, so it cannot run forever.
                if (requestSize <= 0) {
                    break;
                }
                height /= 2;
                width /= 2;
                inSampleSize = inSampleSize << 1;
            }
            // Sets inSampleSize 
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        }

        Bitmap result = null;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            result = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Deals with EXIF info
            int rotation = getExifRotation(uri.getPath());
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                result = Bitmap
                        .createBitmap(result, 0, 0, result.getWidth(),
                                result.getHeight(), matrix, true);
            }
        } catch (IOException ex) {
            result = null;
        } catch (OutOfMemoryError err) {
            Logger.error("BitmapUtil", err);
            result = null;
        } catch (Exception ex) {
            Logger.error("BitmapUtil", ex);
            result = null;
        }

        return result;
    }

    public static int getExifRotation(String filePath) {
        int rotation = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int exifRotation = 0;
        if (exif != null) {
            exifRotation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three pure rotations are mapped; flipped and transposed orientations give 0, as
        // does a missing tag.
        if (exifRotation != 0 && exifRotation != ExifInterface.ORIENTATION_NORMAL) {
            if (exifRotation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            }
            else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            }
            else if (exifRotation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        }
        return rotation;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int requestedWidth,
            int requestedHeight, boolean isResized) {
        if (bitmap == null) {
            return null;
        }

        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Without isResized a bitmap is never enlarged: if either requested side is at least the
        // current size, the same object is returned.
        if (!isResized && (requestedWidth >= width || requestedHeight >= height)) {
            return bitmap;
        }

        float newWidth = requestedWidth;
        float newHeight = requestedHeight;
        float ratio = height / width;
        // Keeps the requested height for portrait images and the requested width otherwise.
        // Example: 400x800 with a 200x300 request has ratio 2, giving 150x300.
        if (ratio > 1) {
            newWidth = newHeight / ratio;
        } else {
            newHeight = newWidth * ratio;
        }

        int dstWidth = (int) newWidth;
        int dstHeight = (int) newHeight;
        if (dstWidth <= 0 || dstHeight <= 0) {
            // A size that truncates to zero returns the input unchanged.
            return bitmap;
        }

        final Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        float scaleX = newWidth / width;
        float scaleY = newHeight / height;
        float px = newWidth / 2.0f;
        float py = newHeight / 2.0f;
        Matrix matrix = new Matrix();
        // The source is drawn centred on the destination's centre and scaled about that point, so
        // it fills the result exactly. Example: 400x800 drawn at (-125,-250) and scaled by 0.375
        // about (75,150) covers (0,0) to (150,300).
        matrix.setScale(scaleX, scaleY, px, py);
        final Canvas canvas = new Canvas(result);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(
                bitmap,
                px - bitmap.getWidth() / 2,
                py - bitmap.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Adds logo bitmap to resourceId and saves to a temporary file.
     * @param context Context
     * @param resourceId resourceId specifies the resource image
     * @return the path of the temporary file that adding logo result saved in.
     */
    public static String addLogoToResource(Context context, int resourceId){
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // Equal densities stop the decoder from rescaling the resource, so it keeps its pixel
        // size.
        ops.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        ops.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
        Bitmap targetBmp = BitmapFactory.decodeResource(context.getResources(),
                resourceId, ops); // Original bitmap
        return addLogoAndSave(context, targetBmp);
    }

    public static String addLogoToFile(Context context, String path){
        Bitmap bmp = BitmapFactory.decodeFile(path);
        return addLogoAndSave(context, bmp);
    }

    public static String addLogoAndSave(Context context, Bitmap targetBmp) {
        final boolean isPro = "com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro");
        int resId = isPro ? R.drawable.video_logo_pro
                : R.drawable.video_logo;
        // targetBmp must not be null, since its density and size are read directly.
        Bitmap logoBmp = BitmapFactory.decodeResource(context.getResources(), resId); // Logo bitmap
        logoBmp.setDensity(targetBmp.getDensity());
        final int w = Math.max(targetBmp.getWidth(), logoBmp.getWidth());
        final int h = Math.max(targetBmp.getHeight(), logoBmp.getHeight());
        // The canvas is as large as the bigger of the two bitmaps on each side, so a logo larger
        // than the image still fits.
        Bitmap newBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); // Empty bitmap
        newBmp.setDensity(targetBmp.getDensity());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawBitmap(targetBmp, 0, 0, paint);
        // The logo sits 30 px in from the right and bottom edges.
        canvas.drawBitmap(logoBmp, w - logoBmp.getWidth() - 30, h
                - logoBmp.getHeight() - 30, paint);
        // Every call writes the same file name, so each save replaces the previous one.
        String savedPath = AudioPaths.getTempDir(ElectronicMusicPadsApp.getAppContext())
                + "addLogoImage.jpg";
        saveJpeg(newBmp, savedPath);

        // Avoids OOM exception
        newBmp.recycle();
        logoBmp.recycle();
        // The caller's bitmap is recycled too, and must not be drawn after this call.
        targetBmp.recycle();
        return savedPath;
    }

    public static boolean saveJpeg(final Bitmap bitmap, final String filepath) {
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(filepath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // Quality 100. The result is false if the file cannot be opened or closed, or compression
        // fails.
        boolean saved = bitmap.compress(compressFormat, 100, outStream);
        try {
            outStream.close();
        } catch (IOException e) {
            saved = false;
        }
        return saved;
    }
}
