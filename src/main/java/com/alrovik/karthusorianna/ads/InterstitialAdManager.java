/*
 * Manages interstitial ads and a dialog that offers ad removal. A reflectively loaded service does
 * the ad work, and every delegating method is a no-op while it is null. countAndShowAd keeps a
 * persistent call counter in shared preferences and shows an ad once it reaches a threshold.
 * maybeShowRemoveAdDialog keeps an in-memory counter instead, and the dialog's dismiss listener
 * clears the flag that blocks repeat dialogs. Ads are skipped once the remove-ad purchase flag is
 * set.
 */
package com.alrovik.karthusorianna.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.BillingItems;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.activitys.BaseActivity;
import com.alrovik.karthusorianna.dialog.CustomDialog;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.InterstitialAdService;

import java.lang.reflect.Constructor;

/**
 * 插页式广告的管理
 */
public class InterstitialAdManager implements InterstitialAdService {

	private static InterstitialAdManager instance = null;

	/**
	 * Null until createAdService succeeds.
	 */
	private InterstitialAdService adService;
	private Context context;
	private SharedPreferences prefs;
	private boolean dialogShowing;
	/**
	 * Rewritten on every countAndShowAd call, so assignments made elsewhere last only until the
	 * next call.
	 */
	public static int showThreshold = 7;
	/**
	 * -1 marks that no dialog has been shown yet in this process.
	 */
	private int requestCount = -1;

	/**
	 * The context is stored before the reflective lookup, so it is kept even if loading fails. The
	 * (Context, String) constructor is required, and errors are only logged.
	 */
	public void createAdService(Context context, String adUnitId) {
		try {
			this.context = context;
			Class<?> cls = Class
					.forName("com.lordavia.ad.service.InterstitialAdServiceImpl");
			Constructor<?> c = cls.getDeclaredConstructor(new Class<?>[] {
					Context.class, String.class });
			c.setAccessible(true);
			adService = (InterstitialAdService) c
					.newInstance(new Object[] { context, adUnitId });
		} catch (Exception e) {
			Log.w("InterstitialAd", "load InterstitialAdServiceImpl failed!", e);
		}
	}

	private InterstitialAdManager()
	{
		// Reads the application context at construction, so the application must be set up before
		// getInstance is first called.
		prefs = ElectronicMusicPadsApp.getAppContext().getSharedPreferences(PreferenceKeys.defaultKey,
				Context.MODE_PRIVATE);
	}

	public static final synchronized InterstitialAdManager getInstance()
	{
		if (null == instance)
		{
			instance = new InterstitialAdManager();
		}
		return instance;
	}

	@Override
	public void initAd() {
		if (adService != null) {
			adService.initAd();
		}
	}

	@Override
	public void showAd() {
		// Only the purchase flag is checked here; the no-ad expiry used by the banner and native
		// managers is not consulted.
		if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			if (adService != null) {
				adService.showAd();
			}
		}
	}

	@Override
	public void showLoadCompleteedAD() {
		if(!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			if (adService != null) {
				adService.showLoadCompleteedAD();
			}

		}
	}

	@Override
	public void registerInterstitialAdListener(InterstitialListener listener) {
		if (adService != null) {
			adService.registerInterstitialAdListener(listener);
		}
	}

	@Override
	public void removeInterstitialAdListener(InterstitialListener listener) {
		if (adService != null) {
			adService.removeInterstitialAdListener(listener);
		}

	}


	public void maybeShowRemoveAdDialog(final BaseActivity activity) {
		if ("version_google_play_free".equals("version_xiaomi_free")) {
			return; // 不需要弹出去除广告的
		}
		if (dialogShowing) {
			return;
		}
		// The first call shows the dialog and sets 0, then falls through to the else branch below,
		// leaving 1. Calls 2 to 6 raise it to 6, call 7 shows the dialog and resets it to 1, and
		// from then on every sixth call shows it. While the dialog is open, calls return above
		// without counting.
		if (requestCount == -1) {
			showRemoveAdDialog(activity);
			requestCount = 0;
		}
		if (requestCount >= 6) {
			showRemoveAdDialog(activity);
			requestCount = 1;
		} else {
			requestCount++;
		}
	}

	public boolean isDialogShowing() {
		return dialogShowing;
	}

	public void countAndShowAd()
	{
		// The threshold is 12 until the commented flag is stored, which
		// StoreUtils.rateAppAndMarkRated does, and 7 after that.
		if (!prefs.getBoolean(PreferenceKeys.commentedKey, false) && !"version_google_play_free".equals("version_xiaomi_free")) {
			showThreshold = 12;
		} else {
			showThreshold = 7;
		}
		// Defaults to 1. At threshold 7, calls that see 1 to 6 increment and store the value, and
		// the call that sees 7 shows the ad and resets to 1, so every seventh call shows one.
		int cnt = prefs.getInt(
            PreferenceKeys.showPageSwitchAdKey, 1);
		SharedPreferences.Editor editor = prefs.edit();
		if (cnt >= showThreshold) {
			// 显示结束广告
			showLoadCompleteedAD();
            // The reset happens even when showLoadCompleteedAD skips the ad for a buyer.
            editor.putInt(PreferenceKeys.showPageSwitchAdKey, 1);
		} else {
			cnt++;
			editor.putInt(PreferenceKeys.showPageSwitchAdKey, cnt);
		}
		editor.apply();
	}

	private void showRemoveAdDialog(final BaseActivity activity) {
		// Showing a dialog on a destroyed activity is avoided, and dialogShowing stays false, so a
		// later call can try again.
		if (activity.destroyed) {
			// Activity已经被销毁了
			return;
		}
		CustomDialog gotoAdRemovalPageDialog = new CustomDialog(activity);
		gotoAdRemovalPageDialog.setCanceledOnTouchOutside(false);
		gotoAdRemovalPageDialog.setTitle(R.string.remove_ad_forever);
		View.OnClickListener removeAdOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.getInstance().trackEvent(
						"点击","关闭广告-移除ad","");
				// Records the click before starting the purchase flow for the remove-ad product.
				activity.startPurchase(BillingItems.Product.REMOVE_AD);
			}
		};
		gotoAdRemovalPageDialog.setPositiveButton(R.string.go_remove_ad, removeAdOnClickListener);

		gotoAdRemovalPageDialog.setNegativeButton(R.string.no_thanks, null);
		gotoAdRemovalPageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dialogShowing = false;
			}
		});
		gotoAdRemovalPageDialog.show();
		// Set after show(); the dismiss listener above is the only place that clears it again.
		dialogShowing = true;
	}
}
