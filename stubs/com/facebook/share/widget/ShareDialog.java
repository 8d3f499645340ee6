package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Plain stand-in of the Facebook SDK's ShareDialog, as on a device without the Facebook app:
 * only link content can be shown, and showing it tells the activity's registered callback
 * onError, since Facebook cannot be reached here.
 */
public final class ShareDialog {
    private static final Map<Activity, FacebookCallback<Sharer.Result>> callbacks = new WeakHashMap<>();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbacks.put(activity, callback);
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public static void show(Activity activity, ShareContent shareContent) {
        FacebookCallback<Sharer.Result> callback = callbacks.remove(activity);
        if (callback != null) {
            callback.onError(new FacebookException("Facebook cannot be reached here."));
        }
    }
}
