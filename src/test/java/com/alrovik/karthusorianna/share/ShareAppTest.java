/*
 * Covers the share-the-app flows reached from the settings drawer and the share screens
 * themselves. It checks the platform grid and the link content handed to the Facebook share
 * screen. It checks the tweet URL loaded in a WebView, or the text given to an installed Twitter
 * composer. It also covers the Google+ screen's error paths and the key-hash screen. Each flow
 * reads the next started intent and builds the target activity with it, and the package-manager
 * shadow seeds resolution and signatures where a flow depends on them.
 */
package com.alrovik.karthusorianna.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.GridView;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.settings.DrawerScreens;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.sharing.ShareUtils;
import com.facebook.share.model.ShareLinkContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.Base64;

public class ShareAppTest extends DrawerScreens {
    /**
     * The app's store page, expected inside every shared link or text.
     */
    static final String APP_URL = "https://play.google.com/store/apps/details?id=com.alrovik.karthusorianna";

    /** Settings → share app: the grid of platforms. */
    static GridView shareGrid(MainActivity m) {
        // Opens the drawer, taps the share row and runs queued work so the dialog fragment has a
        // view.
        drawer(m).findViewById(R.id.tv_shareapp).performClick();
        idle();
        DialogFragment f = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        return (GridView) f.getView().findViewById(R.id.grid_view);
    }

    @Test
    public void facebookAndTwitterOfferedAndFacebookCannotBeReached() {
        MainActivity m = main();
        GridView g = shareGrid(m);
        assertEquals(2, g.getAdapter().getCount());
        assertEquals(R.drawable.icon_facebook, g.getAdapter().getItem(0));
        assertEquals(R.drawable.icon_twitter, g.getAdapter().getItem(1));
        // Item clicks go by position: 0 is Facebook and 1 is Twitter, in the order asserted above.
        g.performItemClick(null, 0, 0);
        Intent fb = next(m);
        assertEquals(FacebookShareActivity.class.getName(), fb.getComponent().getClassName());
        assertTrue(fb.getParcelableExtra("EXTRA_SHARECONTENT") instanceof ShareLinkContent);
        // In this environment the Facebook share cannot complete, so the screen is expected to
        // show the failure toast and finish.
        Activity a = Robolectric.buildActivity(FacebookShareActivity.class, fb).setup().get();
        assertEquals(a.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void twitterThroughItsAppElseTheTweetPage() {
        MainActivity m = main();
        shareGrid(m).performItemClick(null, 1, 0);
        Intent t = next(m);
        assertEquals(TwitterShareActivity.class.getName(), t.getComponent().getClassName());
        String url = t.getStringExtra("SHARE_URL");
        // The URL is also passed as the assertion message so a mismatch shows it; the text
        // parameter after the prefix is not checked.
        assertTrue(url, url.startsWith("https://twitter.com/intent/tweet?url=" + APP_URL + "&text="));
        Activity tw = Robolectric.buildActivity(TwitterShareActivity.class, t).setup().get();
        WebView w = (WebView) tw.findViewById(R.id.web_view);
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // The client is expected to take over a load of the tweet-complete URL and finish the
        // screen with RESULT_OK.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://twitter.com/intent/tweet/complete?id=1"));
        assertTrue(tw.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tw).getResultCode());
        // Starting from the application context instead of an activity still leads to the Twitter
        // screen.
        ShareUtils.shareAppToPlatform(app(), ShareUtils.SharePlatform.TWITTER); // from the application context
        assertEquals(TwitterShareActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.twitter.android";
        app.activityInfo.name = "com.twitter.composer.ComposerActivity";
        // Seeds a handler for a plain-text send intent so the Twitter app counts as installed; the
        // same grid tap now targets its composer.
        shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
        shareGrid(m).performItemClick(null, 1, 0);
        Intent i = next(m);
        assertEquals("com.twitter.composer.ComposerActivity", i.getComponent().getClassName());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains(APP_URL));
    }

    @Test
    public void googlePlusWithoutPlayServicesShowsErrorAndCancelCloses() {
        Activity g = Robolectric.buildActivity(GooglePlusShareActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Cancelling the Play services error dialog is expected to close the screen.
        d.cancel();
        idle();
        assertTrue(g.isFinishing());

        // past the Play services check, a missing Google+ app is told in a toast and the screen closes
        g = Robolectric.buildActivity(GooglePlusShareActivity.class).setup().get();
        // With resolution checked, startActivity throws for the unresolvable Google+ share intent,
        // and the screen is expected to turn that into a toast.
        shadowOf(app()).checkActivities(true);
        // Calls the private share step directly so the Play services check is skipped.
        ReflectionHelpers.callInstanceMethod(g, "shareWithGooglePlus");
        assertEquals(g.getString(R.string.plus_generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(g.isFinishing());
    }

    @Test
    public void keyHashShowsBase64Sha1OfTheSigningCertificate() throws Exception {
        byte[] cert = {1, 2, 3, 4};
        // Replaces the package's signatures with one known certificate so the expected hash can be
        // computed here.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        FacebookKeyHashDemoActivity k = Robolectric.buildActivity(FacebookKeyHashDemoActivity.class).setup().get();
        // The screen is expected to show the standard Base64 form of the certificate's SHA-1
        // digest, followed by a newline.
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        assertEquals(sha1 + "\n", k.hashText.getText().toString());
    }
}
