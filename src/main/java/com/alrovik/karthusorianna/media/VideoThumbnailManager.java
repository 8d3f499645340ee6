/*
 * Keeps one shared thumbnail loader. loadThumbnail tags the view with the path and serves a cached
 * drawable at once. Otherwise it clears the view and extracts a frame on the app executor. The
 * result is posted back through postToMainThread, cached and marked in use, and shown only if the
 * view still carries the same tag. Removal from the cache clears the in-use mark.
 */
package com.alrovik.karthusorianna.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.LruCache;
import android.widget.ImageView;

import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.image.RecyclingBitmapDrawable;
import com.lordavia.common.util.Logger;

/**
 * 视频缩略图：在线程池里取视频的一帧，缓存在内存里，只设给仍在显示该文件的行
 */
public class VideoThumbnailManager {
    private static final String TAG = "VideoThumbnailManager";
    private static VideoThumbnailManager instance;
    private final ThumbnailLoader thumbnailLoader = new ThumbnailLoader();

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized VideoThumbnailManager getInstance() {
        if (instance == null) {
            instance = new VideoThumbnailManager();
        }
        return instance;
    }

    public ThumbnailLoader getThumbnailLoader() {
        return thumbnailLoader;
    }

    /**
     * The cache is measured in KB on both sides. The limit is one eighth of the heap limit, for
     * example 32768 KB for 256 MB, and sizeOf counts each bitmap's bytes divided by 1024.
     */
    public static class ThumbnailLoader {
        // 以KB计，最多用可用内存的1/8
        private final LruCache<String, RecyclingBitmapDrawable> cache = new LruCache<String, RecyclingBitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, RecyclingBitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
                // Runs on eviction, and also when put replaces the drawable for the same path, so
                // a replaced drawable loses its in-use mark too.
                oldValue.setInUse(false);
            }
        };

        /**
         * The view is tagged with the path; a thumbnail made later is set only if the tag is still
         * that path, so a recycled row never gets another file's picture.
         */
        public void loadThumbnail(final String path, final ImageView imageView) {
            imageView.setTag(path);
            RecyclingBitmapDrawable cached = cache.get(path);
            if (cached != null) {
                imageView.setImageDrawable(cached);
                return;
            }
            // Clearing first stops a recycled row from showing the previous file's picture while
            // this one loads.
            imageView.setImageDrawable(null);
            ElectronicMusicPadsApp.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = createThumbnail(path);
                    // A failed extraction leaves the view blank and caches nothing, so the next
                    // call tries again.
                    if (bitmap == null) {
                        return;
                    }
                    ElectronicMusicPadsApp.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(imageView.getResources(), bitmap);
                            drawable.setInUse(true);
                            // Cached even when the row now shows another path, so scrolling back
                            // finds it without a second extraction.
                            cache.put(path, drawable);
                            if (path.equals(imageView.getTag())) {
                                imageView.setImageDrawable(drawable);
                            }
                        }
                    });
                }
            });
        }

        private static Bitmap createThumbnail(String path) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // May return null, which the caller treats as no thumbnail.
                return retriever.getFrameAtTime();
            } catch (RuntimeException e) {
                Logger.error(TAG, e);
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
