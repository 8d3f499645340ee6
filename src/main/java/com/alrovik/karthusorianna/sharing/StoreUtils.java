/*
 * Opens Play Store pages for apps and publisher searches, and records that the user rated the app.
 * openStoreLink checks whether the Play Store app can handle the market link and opens it there.
 * If it cannot, the method falls back to the matching web address. rateAppAndMarkRated stores the
 * commented flag and broadcasts it before opening the store. That flag also changes the
 * interstitial ad threshold used in InterstitialAdManager.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alrovik.karthusorianna.PreferenceKeys;

import java.util.List;

public class StoreUtils {

    private static void openStoreLink(final Context context, final String prefix,
            final String data) {
        final String url = prefix + data;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Lists every app that can handle the market link; the Play Store is chosen by package
        // name, and the search returns after the first match.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(
                intent, 0);
        for (ResolveInfo resolveInfo : list) {
            if (resolveInfo.activityInfo.packageName.equals("com.android.vending")) {
                intent.setPackage("com.android.vending");
                context.startActivity(intent);
                return;
            }
        }
        
        String webUrl = null;
        // The prefix decides which web page is used: any prefix containing "search" leads to a
        // publisher search, and all others lead to an app details page for data.
        if (prefix.contains("search")) {
            webUrl = "https://play.google.com/store/search?q=pub:" + data;
        } else {
            webUrl = "https://play.google.com/store/apps/details?id=" + data;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
    }

    public static void rateAppAndMarkRated(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.defaultKey,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is stored and broadcast before the store opens, so it stays set even if opening
        // fails.
        editor.putBoolean(PreferenceKeys.commentedKey, true);
        editor.apply();
        BroadcastUtils.sendCommentedBroadcast(); // Send this action, other part should receive it
        StoreUtils.openStoreLink(context, "market://details?id=", context.getPackageName());
    }

    public static void openProVersionStore(Context context) {
        openStoreLink(context, "market://details?id=", "com.alrovik.karthusorianna.pro");
    }

    public static void openStoreApp(Context context, String packageName) {
    	openStoreLink(context, "market://details?id=", packageName);
    }

    public static void openBlankViewIntent(Context context) {
        Intent blankIntent = new Intent(Intent.ACTION_VIEW);
        blankIntent.setData(Uri.parse(""));
        try {
            // An ActivityNotFoundException is caught and printed, so an unhandled intent does not
            // crash the caller.
            context.startActivity(blankIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void openPublisherSearch(Context context) {
        openStoreLink(context, "market://search?q=pub:", "SampleStudio");
	}

    public static String getStoreUrl(Context context) {
        // Always the web address, built without checking whether the Play Store app is installed.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

}
