/*
 * Sends videos, or a link to the app, to social platforms. Facebook video shares go through its
 * SDK dialog hosted in a separate activity, and other video shares go through ACTION_SEND intents
 * aimed at a preferred package, with a chooser as fallback. App shares go to Facebook, a Twitter
 * client or web intent, or a Google+ activity. Text comes from buildShareText, which reads the
 * static shareSuffix, so the suffix must be set before a share for it to appear. Facebook dialog,
 * Twitter and Google+ shares are logged to analytics; intent shares are not.
 */
package com.alrovik.karthusorianna.sharing;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.config.ConfigManager;
import com.alrovik.karthusorianna.share.FacebookShareActivity;
import com.alrovik.karthusorianna.share.GooglePlusShareActivity;
import com.alrovik.karthusorianna.share.TwitterShareActivity;
import com.lordavia.common.util.Logger;
import com.lordavia.common.util.analytics.AnalyticsTracker;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分享工具类
 */
public class ShareUtils {
    /**
     * Shared, mutable text placed after the app name in buildShareText, where null drops that
     * line. It is also the Facebook link description when non-empty; otherwise the app name is
     * used.
     */
    public static String shareSuffix;
    private static String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private static String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";
    private static String FACEBOOK_PACKAGE = "com.facebook.katana";
    /**
     * Both Instagram package names are accepted, and shareViaIntent takes whichever resolved
     * activity comes first, so the order of this list does not decide the winner.
     */
    private static String INSTAGRAM_PACKAGE_ALT = "com.instagram.androidfrewsvb";
    private static String INSTAGRAM_PACKAGE = "com.instagram.android";

    public static void shareToPlatform(Context context, SharePlatform platform, String filePath) {
        // Every case sends VIDEO; SMS, EMAIL, TWITTER and SharePlatform reach default and throw.
        switch (platform) {
            case FACEBOOK:
                shareToFacebook(context, ShareContentType.VIDEO, filePath);
                break;
            case GOOGLE_PLUS:
                shareViaIntent(context, platform, ShareContentType.VIDEO, filePath);
                break;
            case YOUTUBE:
                shareViaIntent(context, platform, ShareContentType.VIDEO, filePath);
                break;
            case INSTAGRAM:
                shareViaIntent(context, platform, ShareContentType.VIDEO, filePath);
                break;
            case OTHER:
                shareViaIntent(context, platform, ShareContentType.VIDEO, filePath);
                break;
            default:
                throw new RuntimeException("not supprot type:" + platform);
        }
    }

    public static void shareAppToPlatform(Context context, SharePlatform platform) {
        // Only FACEBOOK, TWITTER and GOOGLE_PLUS can share the app; other constants, including
        // OTHER, throw.
        switch (platform) {
            case FACEBOOK:
                shareToFacebook(context, ShareContentType.APP);
                break;
            case TWITTER:
                shareToTwitter(context);
                break;
            case GOOGLE_PLUS:
                shareToGooglePlus(context);
                break;
            default:
                throw new RuntimeException("not supprot platform:" + platform);
        }
    }

    /**
     * 设置分享的文字信息
     */
    public static String buildShareText(Context context, boolean supportLink) {
        // Example: shareSuffix " rocks" with supportLink true gives "<app name> rocks\n\n<store
        // url>\n<description>". A null suffix with supportLink false gives an empty string.
        StringBuffer sb = new StringBuffer();
        if (shareSuffix != null) {
            sb.append(context.getString(R.string.app_name)).append(shareSuffix).append("\n");
        }
        if (supportLink) {
            sb.append("\n").append(StoreUtils.getStoreUrl(context)).append("\n").append(context.getString(R.string.app_desc_music_pad));
        }
        return sb.toString();
    }

    /**
     * filePaths[0] is read for VIDEO only; an APP share passes no path.
     */
    private static void shareToFacebook(Context context, ShareContentType shareType, String... filePaths) {
        ShareContent shareContent = null;
        // Only APP and VIDEO build content; IMAGE and CONTENT leave it null, so the call does
        // nothing at all.
        switch (shareType) {
            case APP:
                shareContent = buildLinkContent(context);
                break;
            case VIDEO:
                shareContent = buildVideoContent(context, filePaths[0]);
                break;
        }

        if (shareContent != null) {//无法使用分享对话框时，使用意图分享
            if (!ShareDialog.canShow(shareContent.getClass())) {
                // The fallback sends the requested type, with the path only when one was passed.
                shareViaIntent(context, SharePlatform.FACEBOOK, shareType, filePaths.length > 0 ? filePaths[0] : null);
            } else {
                // The content travels to FacebookShareActivity as a Parcelable extra under
                // EXTRA_SHARECONTENT, and NEW_TASK lets a non-Activity context start it. Only this
                // path logs an event.
                Intent intent = new Intent(context, FacebookShareActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_SHARECONTENT", shareContent);
                context.startActivity(intent);
                logShareEvent("Facebook\u5206\u4eab", context);
            }
        }
    }

    /**
     * 创建一个视频分享信息
     */
    private static ShareVideoContent buildVideoContent(Context context, String videoPath) {
        Uri localUrl;
        if (videoPath.contains("content://")) {
            localUrl = Uri.parse(videoPath);
        } else {
            localUrl = MediaFileUtils.getVideoUri(context, new File(videoPath));
        }
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(localUrl)
                .build();
        return new ShareVideoContent.Builder().setVideo(video).build();
    }

    /**
     * 创建一个通用分享信息
     */
    private static ShareLinkContent buildLinkContent(Context context) {
        // The policy URL doubles as the preview image; a null or empty value leaves no image set.
        String imageUrl = ConfigManager.getPolicyUrl(context);
        Uri imageUri = null;
        if (!TextUtils.isEmpty(imageUrl)) {
            imageUri = Uri.parse(imageUrl);
        }
        String appName = context.getString(R.string.app_name);

        return new ShareLinkContent.Builder()
                .setContentDescription(!TextUtils.isEmpty(shareSuffix) ? shareSuffix : appName)
                .setContentTitle(context.getString(R.string.app_desc_music_pad))
                .setImageUrl(imageUri)
                .setContentUrl(Uri.parse(StoreUtils.getStoreUrl(context))).build();
    }

    /**
     * 分享内容到Google+
     */
    private static void shareToGooglePlus(Context context) {
        // No share content is passed: the activity is started with only NEW_TASK, and the event is
        // logged once it is launched.
        Intent intent = new Intent(context, GooglePlusShareActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        logShareEvent("Google+\u5206\u4eab", context);
    }

    /**
     * 分享应用到Twitter，优先使用本地客户端
     */
    private static void shareToTwitter(Context context) {
        // Text with the store link is built first. The native client receives it, and the catch
        // fallback encodes it unless the web branch has already replaced it.
        String shareText = buildShareText(context, true);
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            boolean found = false;
            final List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (final ResolveInfo info : matches) {
                // The first ACTION_SEND text handler whose lower-cased package is
                // com.twitter.android becomes the explicit target.
                if (info.activityInfo.packageName.toLowerCase().equals("com.twitter.android")) {
                    intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    found = true;
                    break;
                }
            }

            if (found) {
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                context.startActivity(intent);
            } else {//本地没有安装twitter客户端，使用Web方式分享
                // The web intent carries the store URL as its own url parameter, so the text omits
                // it and holds name and suffix, then the description. With suffix " rocks" this is
                // "<app name> rocks\n<description>".
                shareText = buildShareText(context, false);
                shareText += context.getString(R.string.app_desc_music_pad);
                String format = "https://twitter.com/intent/tweet?url=%s&text=%s";
                // The text is URL-encoded; the store URL is passed as is.
                String twitterUrl = String.format(format, StoreUtils.getStoreUrl(context), urlEncode(shareText));
                Intent shareIntent = new Intent(context, TwitterShareActivity.class);
                shareIntent.putExtra("SHARE_URL", twitterUrl);
                if (!(context instanceof FragmentActivity)) {
                    // NEW_TASK lets a non-Activity context start the activity.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(shareIntent);

            }
        } catch (ActivityNotFoundException e) {
            // Either startActivity above can throw here. The fallback opens the tweet URL,
            // carrying only text, in whatever can view it, and a failure of this launch propagates
            // and skips the logging below.
            e.printStackTrace();
            String format = "https://twitter.com/intent/tweet?text=%s";
            String url = String.format(format, urlEncode(shareText));
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Logged whichever route was taken, including the fallback.
        logShareEvent("Twitter\u5206\u4eab", context);
    }

    /**
     * 使用意图的方式进行分享
     */
    private static void shareViaIntent(Context context, SharePlatform platform, ShareContentType contentType, String filePath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        switch (contentType) {
            case APP:
            case CONTENT:
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, buildShareText(context, true));
                break;
            case IMAGE:
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                break;
            case VIDEO:
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                break;
        }

        List<String> packageNames = getPackageNames(platform);
        boolean handled = false;
        // Only platforms with preset packages try a direct target, matching each resolved activity
        // against the listed packages.
        if (packageNames != null && packageNames.size() > 0) {//指定分享包名策略
            try {
                List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : resInfo) {
                    String resolvedName = info.activityInfo.packageName;
                    Logger.debug("resolvedName:" + resolvedName);
                    if (packageNames.contains(resolvedName)) {
                        // Google+ 只使用 GatewayActivity
                        if (!packageNames.contains(GOOGLE_PLUS_PACKAGE) || info.activityInfo.name.contains("GatewayActivity")) {
                            // The first accepted activity becomes the explicit target and is
                            // launched; activities later in the list are not tried.
                            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            context.startActivity(intent);
                            handled = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one from startActivity, is only logged, so handled stays
                // false and the chooser below is shown.
                Logger.error("ShareUtils", "shareToByPackageName", e);
            }
        }

        if (!handled) {//由用户选择分享渠道
            // The toast shows only when a preferred package was looked for, not for OTHER.
            if (packageNames != null) {
                Toast.makeText(context, R.string.not_support_share_mode, Toast.LENGTH_LONG).show();
            }
            // The chooser wraps the same intent, so the user can still pick any app that handles
            // it.
            context.startActivity(Intent.createChooser(intent, "Share to"));
        }
    }

    private static List<String> getPackageNames(SharePlatform platform) {
        // Builds a new list on each call. Platforms without preset packages return null rather
        // than an empty list, which is how shareViaIntent tells them apart.
        List<String> packageNames = new ArrayList<String>();
        switch (platform) {
            case FACEBOOK:
                packageNames.add(FACEBOOK_PACKAGE);
                break;
            case INSTAGRAM:
                packageNames.add(INSTAGRAM_PACKAGE_ALT);
                packageNames.add(INSTAGRAM_PACKAGE);
                break;
            case GOOGLE_PLUS:
                packageNames.add(GOOGLE_PLUS_PACKAGE);
                break;
            case YOUTUBE:
                packageNames.add(YOUTUBE_PACKAGE);
                break;
            default:
                return null;
        }
        return packageNames;
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding turns spaces into + and other unsafe bytes into %XX, so "a b&c"
            // becomes "a+b%26c". UTF-8 is always supported, so the catch is not expected to run.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }

    private static void logShareEvent(String shareType, Context context) {
        // The context parameter is not read, and the event label is always empty.
        AnalyticsTracker.getInstance().trackEvent("\u5206\u4eab", shareType, "");
    }

    /**
     * Not every constant is handled: shareToPlatform accepts FACEBOOK, GOOGLE_PLUS, YOUTUBE,
     * INSTAGRAM and OTHER, and shareAppToPlatform only FACEBOOK, TWITTER and GOOGLE_PLUS.
     */
    public enum SharePlatform {
        SMS,
        EMAIL,
        FACEBOOK,
        TWITTER,
        GOOGLE_PLUS,
        YOUTUBE,
        SharePlatform,
        INSTAGRAM,
        OTHER, //其他各种无法继续细分的渠道选择
    }

    /**
     * 用于处理分享内容类型
     */
    public enum ShareContentType {
        /**
         * APP and CONTENT become text shares in shareViaIntent, while IMAGE and VIDEO stream a
         * file. Facebook builds content only for APP and VIDEO.
         */
        APP,
        IMAGE,
        VIDEO,
        CONTENT
    }
}
