/*
 * Serves native ad views from a reflectively loaded service and defines five shared ad sizes.
 * createAdService stores the context, loads the service, and then registers each size with the
 * service through addInitAd. getAdView reads preferences through that stored context, so it needs
 * createAdService to have run first. One size, fixedShortAdSize, ignores the no-ad expiry but
 * still respects the purchase flag.
 */
package com.alrovik.karthusorianna.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.lordavia.core.ad.NativeAdService;
import com.lordavia.core.ad.NativeAdService.AdListener2;
import com.lordavia.core.ad.item.NativeAdItem;

import java.lang.reflect.Constructor;

public class NativeAdManager implements NativeAdService {

	private NativeAdService adService;
	private static NativeAdManager instance = null;
	/**
	 * Static sizes are replaced each time createAdService runs. getAdView compares them by
	 * identity, so callers must pass these exact objects.
	 */
	public static NativeAdItem adaptiveAdSize;
	public static NativeAdItem shortAdSize;
	public static NativeAdItem tallAdSize;
	public static NativeAdItem fixedShortAdSize;
	public static NativeAdItem fixedTallAdSize;

	private Context context;

	private NativeAdManager()
	{
	}

	public void createAdService(boolean testMode, Context context) {
		this.context = context;
		try {
			Class<?> cls = Class
					.forName("com.lordavia.ad.service.AdmobNativeAdService");
			Constructor<?> c = cls.getDeclaredConstructor(new Class<?>[] {
					Boolean.class, Context.class });
			c.setAccessible(true);

			adService = (NativeAdService)c
							.newInstance(new Object[] { testMode,
							context });
		} catch (Exception e) {
			Log.w("LordaviaNativeAd", "load FacebookNativeAdService failed!", e);
		}
		// Runs even when loading failed; the sizes are then still built, but addInitAd ignores
		// them.
		initAdSizes(context);
	}

	public static final synchronized NativeAdManager getInstance()
	{
		if (null == instance)
		{
			instance = new NativeAdManager();
		}
		return instance;
	}

	@Override
	public void addInitAd(NativeAdItem size) {
		if (adService != null) {
			adService.addInitAd(size);
		}
	}

	@Override
	public View getAdView(NativeAdItem size, AdListener2 listener) {
		View adView = null;
		SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			long expireTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
			// Identity comparison: only the fixedShortAdSize object itself is exempt from the
			// expiry wait.
			if (fixedShortAdSize == size || expireTime == -1 || System.currentTimeMillis() >= expireTime) {
				if (adService != null) {
					adView = adService.getAdView(size, listener);
				}
			}
		}
		return adView;
	}

	private void initAdSizes(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.splash_ad_margin_bottom);
		int totalMargin = bottomMargin + context.getResources().getDimensionPixelSize(R.dimen.splash_ad_margin_top);
		// Converts pixels to dp with rounding and clamps the result to 280..1200. Example: a 1080
		// px wide screen at density 3 gives 360.5, stored as 360.
		int width = (int)(metrics.widthPixels/metrics.density+0.5);
		if (width < 280) {
			width = 280;
		}
		if (width > 1200) {
			width = 1200;
		}

		// Screen height minus both splash margins and 2 px, in dp, with a floor of 250. Example:
		// 1920 px tall, margins totalling 60 px, density 3 gives (1858/3)+0.5, stored as 619.
		int height = (int)((metrics.heightPixels - totalMargin - 2)/metrics.density+0.5);
		if (height < 250) {
			height = 250;
		}

		adaptiveAdSize = new NativeAdItem("ca-app-pub-0000000000000000/0000000000", width, height);
		addInitAd(adaptiveAdSize);

		// The short and tall sizes are 16 dp narrower than the adaptive one, for example 344
		// instead of 360.
		width -= 16;
		shortAdSize = new NativeAdItem("ca-app-pub-0000000000000000/0000000000", width, 80);
		addInitAd(shortAdSize);

        tallAdSize = new NativeAdItem("ca-app-pub-0000000000000000/0000000000", width, 132);
		addInitAd(tallAdSize);

		// The fixed sizes always use width 280, the lowest value the clamp above allows.
		fixedShortAdSize = new NativeAdItem("ca-app-pub-0000000000000000/0000000000", 280, 80);
		addInitAd(fixedShortAdSize);

		fixedTallAdSize = new NativeAdItem("ca-app-pub-0000000000000000/0000000000", 280, 132);
		addInitAd(fixedTallAdSize);
	}
}
