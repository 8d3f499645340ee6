/*
 * Helpers for media files used when sharing. They hold a fixed extension-to-MIME table and pick a
 * share directory, preferring app-specific external storage and otherwise falling back to an
 * internal directory that is opened to other users. They also run a recursive chmod as a shell
 * process and look up or register a video file in the MediaStore to get a content URI for it.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 文件管理工具类
 */
public class MediaFileUtils {

    /**
     * Keys are lower-case extensions without the dot, so callers must normalise before get(); an
     * unknown extension yields null. Some types share a value, such as mp3 and mpga, or mov and
     * qt.
     */
    public static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("mpga", "audio/mpeg");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("pcm", "audio/x-pcm");
        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pict", "image/pict");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pntg", "image/x-macpaint");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("3gp", "video/3gpp");

        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("zip", "application/zip");
    }

    public static File getShareDirectory(final Context context, final String folderName) {
        File dir = null;
        // getExternalFilesDir may return null or a path that could not be created, so the external
        // directory is used only when it exists as a directory; otherwise control drops to the
        // internal one.
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState())) {
            dir = context.getExternalFilesDir(folderName);
            if (dir != null && dir.exists() && dir.isDirectory()) {
                return dir;
            }
        }

        // MODE_WORLD_READABLE throws SecurityException from API 24 onward only for apps that target
        // API 24 or later; this app targets 22.
        dir = context.getDir(folderName, Context.MODE_WORLD_READABLE);
        // On KitKat and later the internal directory is also chmodded to 755, giving others read
        // and traverse rights. The boolean result is ignored, so a failed chmod still returns the
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            chmodFile("755", dir);
        }
        return dir;
    }

    /**
     * Change the permission of a file.
     *
     * @param permission Permission to set. (exp:755 or 777)
     * @param file       File to set permission.
     * @return True if no error happens.
     */
    public static boolean chmodFile(String permission, File file) {
        boolean result = false;
        if (file.exists()) {
            String command = "chmod -R " + permission + " " + file.getAbsolutePath();
            Runtime runtime = Runtime.getRuntime();
            InputStream errorInputStream = null;
            try {
                Process process = runtime.exec(command);
                errorInputStream = process.getErrorStream();
                // Success is judged only by an empty error stream: read() blocks until chmod
                // writes to stderr or closes it, and -1 means nothing was written. The exit code
                // is never read, and an IOException from exec or read leaves the result false, as
                // does a missing file.
                if (errorInputStream.read() == -1)
                    result = true;
            } catch (IOException e) {
            } finally {
                if (errorInputStream != null) {
                    try {
                        errorInputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        return result;
    }

    public static Uri getVideoUri(final Context context, final File videoFile) {
        Uri uri = null;
        final String absolutePath = videoFile.getAbsolutePath();
        // Looks for an existing MediaStore video row whose DATA column equals the absolute path; a
        // null cursor is handled like no match.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[]{absolutePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/video/media");
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            // With no row, a new entry holding only the path is inserted, but only for a file that
            // exists; otherwise the method returns null, and insert itself may also return null.
            if (videoFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, absolutePath);
                ContentResolver contentResolver = context.getContentResolver();
                uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // The cursor is closed on both paths, after any row has been read.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

}
