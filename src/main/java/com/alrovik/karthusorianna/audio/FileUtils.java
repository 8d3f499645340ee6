/*
 * Two static file helpers that catch exceptions and log them instead of throwing. One opens a
 * buffered output stream on a freshly created file, and the other moves a file by renaming it.
 */
package com.alrovik.karthusorianna.audio;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {
    // 获取文件输出文件输出流
    public static BufferedOutputStream createOutputStream(String destinationFile) {
        // Stays null if any step below fails, so callers must check for null before writing.
        BufferedOutputStream output = null;

        //新建文件并创建FileOutputStream
        try {
            File outFile = new File(destinationFile);
            if (outFile.exists()) {
                // Any existing file is deleted first so the stream starts on an empty file. The
                // delete result is ignored.
                outFile.delete();
            }
            outFile.createNewFile();
            output = new BufferedOutputStream(new FileOutputStream(outFile));
        } catch (Exception e) {
            Log.w("FileUtils", "GetBufferedOutputStreamFromFile异常", e);
        }
        return output;
    }

    //移动本地文件
    public static void moveFile(String src, String dest) {
        // A null or empty path on either side makes this a no-op.
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dest)) {
            return;
        }

        // 如果文件已经存在则删除
        File destFile = new File(dest);
        // The destination is deleted before the source is checked, so a missing source still
        // leaves dest removed.
        if (destFile.exists()) {
            destFile.delete();
        }
        // 源文件不存在,则直接返回
        File srcFile = new File(src);
        if (!srcFile.exists()) {
            return;
        }
        try {
            srcFile.renameTo(new File(dest));
        } catch (Exception e) {
            Log.w("FileUtils", "删除本地文件失败", e);
        }
    }
}
