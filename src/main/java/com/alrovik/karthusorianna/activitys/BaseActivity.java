/*
 * Base screen that counts each fresh screen opening toward an interstitial ad. It listens for
 * interstitial closes only while the screen is in front, and it records purchases. onCreate counts
 * the page, and onResume and onPause add and remove one shared listener as a pair. startPurchase
 * writes a flag to the default preferences before it broadcasts to the other screens.
 */
package com.alrovik.karthusorianna.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alrovik.karthusorianna.BillingItems;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.android.vending.billing.Billing;
import com.lordavia.core.ad.InterstitialAdService;

/**
 * 所有界面的基类：购买、翻页广告和插页广告关闭后的去广告提示
 */
public class BaseActivity extends FragmentActivity {
    /**
     * 从onDestroy起为true，之后不能再弹对话框
     */
    public boolean destroyed = false;
    /**
     * 评论对话框是否在显示，对话框关闭时重置
     */
    public boolean rateDialogShown = false;

    /**
     * 只在界面位于前台时注册：插页广告关闭后提示去除广告
     */
    private InterstitialAdService.InterstitialListener interstitialListener = new InterstitialAdService.InterstitialListener() {
        @Override
        public void onLoadStateChanged(boolean loaded) {
        }

        @Override
        public void onAdClosed() {
            InterstitialAdManager.getInstance().maybeShowRemoveAdDialog(BaseActivity.this);
        }

        @Override
        public void onAdOpened() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 每打开一个界面算一次翻页；重建（如旋转屏幕）不算
        if (savedInstanceState == null) {
            InterstitialAdManager.getInstance().countAndShowAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only the screen in front reacts to onAdClosed and
        // offers to remove ads.
        InterstitialAdManager.getInstance().registerInterstitialAdListener(interstitialListener);
    }

    @Override
    protected void onPause() {
        InterstitialAdManager.getInstance().removeInterstitialAdListener(interstitialListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so any code that checks it sees the screen as gone from this
        // point on.
        destroyed = true;
        super.onDestroy();
    }

    /**
     * 购买商品：只有付款成功才记下购买并通知各界面，未付款什么都不给
     */
    public void startPurchase(BillingItems.Product product) {
        if (!Billing.purchase(this, product.getFeatureKey())) {
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE).edit();
        // The key comes from the product itself, so each product keeps its own flag. apply writes
        // to disk in the background, but later reads in this process already see true.
        editor.putBoolean(product.getPurchaseKey(), true);
        editor.apply();
        // Only these two products send a broadcast; any other product just stores its flag.
        if (product == BillingItems.Product.REMOVE_AD) {
            BroadcastUtils.sendRemoveAdBroadcast();
        } else if (product == BillingItems.Product.REMOVE_LOGO) {
            BroadcastUtils.sendRemoveLogoBroadcast();
        }
    }
}
