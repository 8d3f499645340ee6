/*
 * Creates banner ad views through a service class loaded by reflection, behind one shared
 * instance. createAdService must run first; until it succeeds the delegate stays null and
 * createBannerAdView returns null. Each view request also checks the remove-ad purchase flag and a
 * no-ad expiry time stored in shared preferences.
 */
package com.alrovik.karthusorianna.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.lordavia.core.ad.BannerAdFactory;
import com.lordavia.core.ad.BannerAdViewBase;

import java.lang.reflect.Constructor;

public class BannerAdManager implements BannerAdFactory {

	/**
	 * Set only by createAdService; null means no service could be loaded.
	 */
	private BannerAdFactory adService;
	private static BannerAdManager instance = null;

	private BannerAdManager()
	{
	}

	/**
	 * Looks the class up by name and calls its (Boolean, Context) constructor; any failure, such
	 * as the class being absent, is only logged and leaves adService as it was.
	 */
	public void createAdService(boolean testMode, Context context) {
		try {
			Class<?> cls = Class
					.forName("com.lordavia.ad.service.BannerAdService");
			Constructor<?> c = cls.getDeclaredConstructor(new Class<?>[] {
					Boolean.class, Context.class });
			c.setAccessible(true);
			adService = (BannerAdFactory) c.newInstance(new Object[] {
					testMode, context });
		} catch (Exception e) {
			Log.w("FaceBookNativeAd", "load FacebookNativeAdService failed!", e);
		}
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static final synchronized BannerAdManager getInstance()
	{
		if (null == instance)
		{
			instance = new BannerAdManager();
		}
		return instance;
	}

	@Override
	public BannerAdViewBase createBannerAdView(Context context, int adSize, String adUnitId) {
		BannerAdViewBase bannerAd = null;
		SharedPreferences prefs = context.getSharedPreferences(PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			// A stored value of -1 (also the default) means no ad-free period was recorded.
			// Otherwise banners stay off until the clock reaches it: with the expiry set one hour
			// ahead, every call in that hour returns null.
			long expireTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
			if (expireTime == -1 || System.currentTimeMillis() >= expireTime) {
				if (adService != null) {
					// Callers must handle null, which is returned for buyers, during an ad-free
					// period, and when no service was loaded.
					bannerAd = adService.createBannerAdView(context, adSize, adUnitId);
				}
			}
		}
		return bannerAd;
	}
}
