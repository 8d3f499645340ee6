package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Working replacement of the modified edmodo cropper the app was built against, which can't be had:
 * an ImageView with a crop window of a set size over the shown bitmap. The window starts centred,
 * can be dragged but not resized, and getCroppedImage returns its pixels.
 */
public class CropImageView extends ImageView {
    /** 裁剪框，单位为显示的bitmap的像素 */
    private final RectF window = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean windowHidden;
    private Uri originalUri;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true hides the crop window (while the picture is being set up), false shows it. */
    public void a(boolean hide) {
        windowHidden = hide;
        invalidate();
    }

    /** This view never zooms; the call is kept for the callers. */
    public void setZoomable(boolean zoomable) {
    }

    /** Sets the crop window to width x height pixels of the shown bitmap (shrunk to fit it), centred. */
    public void a(float width, float height) {
        Bitmap shown = getShownBitmap();
        float fit = Math.min(1f, Math.min(shown.getWidth() / width, shown.getHeight() / height));
        width *= fit;
        height *= fit;
        window.set((shown.getWidth() - width) / 2, (shown.getHeight() - height) / 2,
                (shown.getWidth() + width) / 2, (shown.getHeight() + height) / 2);
        invalidate();
    }

    /** The image the shown bitmap was scaled from; the crop is then taken from it. */
    public void setGetOriginalBitmap(Uri uri) {
        originalUri = uri;
    }

    /** The crop window's pixels, from the original image (window scaled to its size) when one was given. */
    public Bitmap getCroppedImage() {
        Bitmap shown = getShownBitmap();
        if (originalUri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(originalUri)) {
                Bitmap original = BitmapFactory.decodeStream(in);
                if (original != null) {
                    return crop(original, original.getWidth() / (float) shown.getWidth(),
                            original.getHeight() / (float) shown.getHeight());
                }
            } catch (IOException e) {
                // 读不到原图时从显示的bitmap裁剪
            }
        }
        return crop(shown, 1f, 1f);
    }

    private Bitmap crop(Bitmap source, float sx, float sy) {
        int left = Math.max(0, Math.round(window.left * sx));
        int top = Math.max(0, Math.round(window.top * sy));
        int width = Math.min(source.getWidth() - left, Math.round(window.width() * sx));
        int height = Math.min(source.getHeight() - top, Math.round(window.height() * sy));
        return Bitmap.createBitmap(source, left, top, width, height);
    }

    private Bitmap getShownBitmap() {
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    /** Maps shown-bitmap pixels to this view's coordinates. */
    private Matrix bitmapToView() {
        Matrix m = new Matrix(getImageMatrix());
        Bitmap shown = getShownBitmap();
        m.preScale(getDrawable().getIntrinsicWidth() / (float) shown.getWidth(),
                getDrawable().getIntrinsicHeight() / (float) shown.getHeight());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (windowHidden || window.isEmpty() || !(getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        RectF r = new RectF();
        bitmapToView().mapRect(r, window);
        // 框外变暗，框加白边
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), r.top, paint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, r.top, r.left, r.bottom, paint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(r, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (windowHidden || window.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 拖动裁剪框，不超出bitmap
            float[] delta = {event.getX() - lastX, event.getY() - lastY};
            Matrix inverse = new Matrix();
            bitmapToView().invert(inverse);
            inverse.mapVectors(delta);
            Bitmap shown = getShownBitmap();
            float dx = Math.max(-window.left, Math.min(shown.getWidth() - window.right, delta[0]));
            float dy = Math.max(-window.top, Math.min(shown.getHeight() - window.bottom, delta[1]));
            window.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
