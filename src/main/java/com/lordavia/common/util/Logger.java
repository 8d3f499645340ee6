/*
 * Static shortcuts over android.util.Log. log and the one-argument debug use the fixed tag, while
 * the other methods take the caller's tag; the private constructor keeps the class from being
 * instantiated.
 */
package com.lordavia.common.util;

import android.util.Log;

/**
 * 日志工具，写到 android.util.Log
 */
public final class Logger {
    private static final String TAG = "Lordavia";

    private Logger() {
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable tr) {
        // The throwable's toString becomes the message, and a null tr gives the text null.
        Log.e(tag, String.valueOf(tr), tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
