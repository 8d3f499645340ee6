/*
 * Lets the user crop the image whose Uri arrives as the intent data, then returns the crop as a
 * JPEG file path. onCreate wires the buttons and calls loadImage, which reads the source's full
 * pixel size and starts a background decode that scales the image to fit the screen above the
 * bottom button bar. showPreview then picks an output size from CropSize and sizes the crop window
 * to its aspect ratio. On confirm, the crop is stretched to that size, written to a temp file, and
 * its path is put in the result.
 */
package com.alrovik.karthusorianna.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.sharing.BitmapUtils;
import com.lordavia.common.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 裁剪图片
 */
public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "CropImageActivity";

    private View buttonLayout;
    private CropImageView cropView;
    private Uri sourceUri;
    /**
     * Pixel size of the source as stored, read before any scaling; chooseSize and showPreview
     * compare the preview bitmap against these.
     */
    private int imageWidth, imageHeight;
    /**
     * Set only in showPreview once the decode finishes; onClick reads it through fitToTargetSize.
     */
    private CropSize targetSize;
    /**
     * Written on the decode task's worker thread in decodeScaled.
     */
    int screenWidth = 0, availableHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        Intent i = getIntent();
        sourceUri = i.getData();
        cropView = (CropImageView) findViewById(R.id.preview);
        buttonLayout = findViewById(R.id.buttonLayout);
        findViewById(R.id.buttonNo).setOnClickListener(this);
        findViewById(R.id.buttonYes).setOnClickListener(this);

        cropView.a(true);
        cropView.setZoomable(false);

        // Returns at once; the preview appears later when the decode task calls showPreview.
        loadImage();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonYes) {
            Intent data = new Intent();
            Bitmap bmp = fitToTargetSize(cropView.getCroppedImage());
            String outputFile = null;
            if(bmp != null) {
                // Fixed file name, so each confirmed crop overwrites the previous temp file.
                outputFile = AudioPaths.getTempDir(this) + File.separator + "crop_temp.jpg";
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    // JPEG quality 70 of 100.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
                } catch (IOException e) {
                    Logger.error(TAG, e);
                    outputFile = null;
                }
            }
            // The extra holds null when no file was written.
            data.putExtra("EXTRA_CROP_RESULT", outputFile);
            // Without a written file the caller gets no result and keeps its picture.
            setResult(outputFile != null ? RESULT_OK : RESULT_CANCELED, data);
            finish();
        } else {
            finish();
        }
    }

    /**{@value 拉伸图片，使图片的像素数符合要求} */
    private Bitmap fitToTargetSize(Bitmap bmp) {
        // Scales each axis on its own, so aspect ratio changes if the crop's ratio differs from
        // the target's. Example: a 640x360 crop to 1280x720 gives scale 2 about pivot (640,360);
        // the bitmap is drawn at (320,180), which maps to (0,0), and its far corner (960,540) maps
        // to (1280,720), filling the result exactly.
        if (bmp.getWidth() != targetSize.getWidth() || bmp.getHeight() != targetSize.getHeight()) {
            Bitmap result = Bitmap.createBitmap(targetSize.getWidth(), targetSize.getHeight(), Bitmap.Config.ARGB_8888);
            float scaleWidth = (float) targetSize.getWidth() / bmp.getWidth();
            float scaleHeight = (float) targetSize.getHeight() / bmp.getHeight();
            float px = (float) targetSize.getWidth() / 2;
            float py = (float) targetSize.getHeight() / 2;
            Matrix matrix = new Matrix();
            matrix.setScale(scaleWidth, scaleHeight, px, py);
            Canvas canvas = new Canvas(result);
            canvas.setMatrix(matrix);
            canvas.drawBitmap(bmp, px - (float) bmp.getWidth() / 2, py - (float) bmp.getHeight() / 2,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            return result;
        } else {
            // The same instance is returned when the size already matches.
            return bmp;
        }
    }

    void loadImage(){
        try {
            // Reads the dimensions of the source image.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled; no pixels are decoded.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(sourceUri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        } catch (IOException e) {
            Logger.error(TAG, e);
            // finish() only schedules closing; execution still goes on to start the decode below.
            finish();
        }

        // decodeTask is one AsyncTask instance, and an AsyncTask can run only once, so loadImage
        // must not be called a second time.
        decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceUri);
    }

    void showPreview(Bitmap bmp) {
        if (bmp == null) {
            // A null bitmap means loading or scaling the source failed.
            finish();
            Toast.makeText(CropImageActivity.this, R.string.photo_proccess_error, Toast.LENGTH_SHORT).show();
        } else {
            // Passes the preview size; chooseSize caps each axis by the source's real size.
            targetSize = chooseSize(bmp.getWidth(), bmp.getHeight());
            cropView.setImageBitmap(bmp);
            // The view gets the source Uri only when the preview was scaled down from the source.
            if (imageWidth > bmp.getWidth()) {
                cropView.setGetOriginalBitmap(sourceUri);
            }
            // Height over width of the target. Example: Size_1920_1080 gives 0.5625, so a
            // 1080-wide preview gets a 1080x607.5 crop window.
            float ratio = ((float) targetSize.getHeight()/(float) targetSize.getWidth());
            float pictureHeight, pictureWidth;

            if (ratio > 1){ // portrait
                pictureHeight = bmp.getHeight();
                pictureWidth = pictureHeight/ratio;
            }else{ // landscape
                pictureWidth = bmp.getWidth();
                pictureHeight = pictureWidth*ratio;
            }
            // The crop window is sized and the buttons are shown 300 ms later, after targetSize
            // has already been set.
            cropView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cropView.a(false);
                    cropView.a(pictureWidth, pictureHeight);
                    buttonLayout.setVisibility(View.VISIBLE);
                }
            }, 300);
        }
    }

    /**
     * Created with the activity; its callbacks call back into the activity's methods.
     */
    private AsyncTask<Uri, Void, Bitmap> decodeTask = new AsyncTask<Uri, Void, Bitmap>() {

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // Runs on a pool thread, so the decode and scaling stay off the UI thread.
            return decodeScaled(uris);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the UI thread, where the view can be updated.
            onBitmapReady(bitmap);
        }

        protected Bitmap decodeScaled(Uri... uris) {
            // First, determine the display width and height
            Point size = getDisplaySize();
            screenWidth = size.x;
            availableHeight = size.y - getResources().getDimensionPixelSize(R.dimen.bottom_layout_height);//减去底部按钮区域的高度

            // Second, load the bitmap so that it scaled down to fit the display,
            //preserving the aspect ratio of the original image.
            Bitmap uncropped = BitmapUtils.loadScaledBitmap(CropImageActivity.this, uris[0],
                    screenWidth, availableHeight);
            // showPreview treats this null as a failure and closes the activity.
            if (uncropped == null) {
                return null;
            }

            //缩放到指定的尺寸(比例)
            Point pt = getDisplaySize();
            // Fits the bitmap inside the screen minus the button bar, keeping its ratio. Example:
            // screen 1080x1920, bar 200 px, bitmap 1000x1500: ratio 1.5, height 1720 gives width
            // 1146.7, over 1080, so it becomes 1080x1620. A 1600x900 bitmap (ratio 0.5625) becomes
            // 1080x607.5.
            float imageRatio = uncropped.getHeight()/(float) uncropped.getWidth();
            float newWidth, newHeight;
            if(imageRatio > 1) { // portrait
                float height = pt.y-getResources().getDimension(R.dimen.bottom_layout_height);
                newHeight = height;
                newWidth = height/imageRatio;
                if(newWidth > pt.x) {
                    newWidth = pt.x;
                    newHeight = newWidth * imageRatio;
                }
            }else {
                newWidth = pt.x;
                newHeight = newWidth * imageRatio;
                if(newHeight > pt.y-getResources().getDimension(R.dimen.bottom_layout_height)) {
                    newHeight = pt.y-getResources().getDimension(R.dimen.bottom_layout_height);
                    newWidth = newHeight / imageRatio;
                }
            }
            // The int casts truncate, so 607.5 becomes 607.
            return BitmapUtils.scaleBitmap(uncropped, (int)newWidth, (int)newHeight, true);
        }

        protected void onBitmapReady(Bitmap bitmap) {
            showPreview(bitmap);
        }
    };

    Point getDisplaySize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /** {@value 获取被支持的最大尺寸(不超过指定尺寸)} */
    private CropSize chooseSize(float pw, float ph) {
        // Example: preview 1080x607 from a 4000x3000 source gives w=1080, h=607; 1080 is below
        // 1920 and 1280, so Size_960_640 (960x540) is chosen.
        int w = Math.min(imageWidth, (int) pw);
        int h = Math.min(imageHeight, (int) ph);
        if(w >= CropSize.Size_1920_1080.getWidth() && h >= CropSize.Size_1920_1080.getHeight()) {
            return CropSize.Size_1920_1080;
        } else if (w >= CropSize.Size_1280_720.getWidth() && h >= CropSize.Size_1280_720.getHeight()) {
            return CropSize.Size_1280_720;
        } else if (w >= CropSize.Size_960_640.getWidth() && h >= CropSize.Size_960_640.getHeight()) {
            return CropSize.Size_960_640;
        } else if (w >= CropSize.Size_640_480.getWidth() && h >= CropSize.Size_640_480.getHeight()) {
            return CropSize.Size_640_480;
        } else if (w >= CropSize.Size_320_240.getWidth() && h >= CropSize.Size_320_240.getHeight()) {
            return CropSize.Size_320_240;
        } else {
            // When even the smallest size doesn't fit, it is still chosen, so the crop is
            // enlarged.
            return CropSize.Size_320_240;
        }
    }

    public enum CropSize {
        /**
         * chooseSize tests these from the first constant down, so larger sizes must stay first.
         */
        Size_1920_1080(1920, 1080), Size_1280_720(1280, 720), Size_960_640(960, 540), Size_640_480(640, 360), Size_320_240(320, 240);

        private int width;
        private int height;
        CropSize(int w, int h) {
            width=w;
            height=h;
        }
        public int getWidth() {
            return width;
        }
        public int getHeight() {
            return height;
        }
    }
}
