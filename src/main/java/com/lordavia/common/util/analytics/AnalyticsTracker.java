/*
 * Singleton that keeps the values passed to init and writes one info line to logcat for init and
 * for each screen and event. Tracking lines append the channel from init, so calls made before
 * init log it as null.
 */
package com.lordavia.common.util.analytics;

import android.content.Context;
import android.util.Log;

/**
 * 统计：没有统计服务器可用，每个界面和事件都写到日志里
 */
public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    private Context context;
    private String trackingId;
    private String channel;
    private String appName;

    private AnalyticsTracker() {
    }

    /**
     * Synchronized so that two threads asking at the same time for the first time still share one
     * instance.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void init(Context context, String trackingId, String channel, String appName) {
        this.context = context;
        this.trackingId = trackingId;
        this.channel = channel;
        this.appName = appName;
        Log.i(TAG, "init trackingId:" + trackingId + " channel:" + channel + " appName:" + appName);
    }

    public void trackScreen(String screenName) {
        Log.i(TAG, "screen:" + screenName + " channel:" + channel);
    }

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event:" + category + "/" + action + "/" + label + " channel:" + channel);
    }
}
