/*
 * Settings drawer screen that offers purchases, an inline native ad, and links for rating,
 * sharing, other apps and the audio and video lists. onCreate stores the host MainActivity and the
 * preference store, and registers one receiver for both purchase broadcasts. onCreateView inflates
 * the layout, and initViews binds the views, applies purchase state saved in preferences and
 * routes most clicks to onClick. Purchases start through MainActivity.startPurchase, and the
 * receiver later marks the matching row as purchased. The public refreshAdView inserts a native ad
 * at most once every three minutes.
 */
package com.alrovik.karthusorianna.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovik.karthusorianna.BillingItems;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.activitys.AudioListActivity;
import com.alrovik.karthusorianna.activitys.MainActivity;
import com.alrovik.karthusorianna.activitys.VideoListActivity;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.dialog.CustomDialog;
import com.alrovik.karthusorianna.share.ShareGridDialogFragment;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.alrovik.karthusorianna.sharing.StoreUtils;
import com.lordavia.common.util.Logger;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.NativeAdService.AdListener2;

public class SettingsFragment extends Fragment implements View.OnClickListener{
	
	private MainActivity mainActivity;
	private View rootView;
	private View removeLogoView;
	private View removeAdView;
	private TextView protipsView;
	private TextView moreAppView;
	private TextView commentView;
    private TextView proView;
    private TextView removeAdBuyView;
    private TextView removeLogoBuyView;
    private LinearLayout buyContainer;
	private View protipsLine;
    /**
     * Millisecond timestamp of the last ad attempt; 0 means none yet, which bypasses the throttle.
     */
    private long lastAdShownTime = 0;

    private LinearLayout adContainer;
    private View adButton;
	
	private SharedPreferences prefs;
	
	/**
	 * Serves both purchase registrations and picks the row to update from the intent action. It
	 * touches view fields, so it depends on initViews having run.
	 */
	private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(BroadcastUtils.removeAdAction)) {
				removeAdBuyView.setText(R.string.mall_purchased);
				removeAdBuyView.setClickable(false);
				removeAdView.setClickable(false);
                // Removing ads also hides the inline ad container and the button that shows an
                // interstitial, so the screen changes at once without a restart.
                adContainer.setVisibility(View.GONE);
                adButton.setVisibility(View.GONE);
			} else if (intent.getAction().equals(BroadcastUtils.removeLogoAction)) {
				removeLogoBuyView.setText(R.string.mall_purchased);
				removeLogoBuyView.setClickable(false);
				removeLogoView.setClickable(false);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast fails with ClassCastException if the fragment is hosted by any other activity.
		mainActivity = (MainActivity) getActivity();
		prefs = getActivity().getSharedPreferences(
				com.alrovik.karthusorianna.PreferenceKeys.defaultKey, Context.MODE_PRIVATE);
		// The same receiver is registered under both actions, so onReceive must tell them apart by
		// action string.
		BroadcastUtils.registerRemoveAdReceiver(purchaseReceiver);
		BroadcastUtils.registerRemoveLogoReceiver(purchaseReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_setting, container, false);
		initViews();
		return rootView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen("设置界面");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops purchase broadcasts from updating views that are being torn down.
		BroadcastUtils.unregisterReceiver(purchaseReceiver);
	}

    public void refreshAdView(){
        // Skips the refresh if the last attempt was under 180,000 ms (3 × 60 × 1000) ago; for
        // example, with the last attempt at t=0, a call at t=120 s returns early, while one at
        // t=200 s proceeds.
        if (lastAdShownTime != 0 && System.currentTimeMillis() - lastAdShownTime < 3 * 60 * 1000) {
            return;
        }

        Logger.debug("showAdView()");

        // A view returned directly is inserted below; otherwise onAdLoaded inserts the view when
        // it arrives, and removeAllViews makes sure only one ad is shown.
        View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.fixedTallAdSize, new AdListener2() {
            @Override
            public void onAdLoaded(View view) {
                adContainer.removeAllViews();
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(view);
            }

            @Override
            public void onAdFailed() {
                Logger.debug("onLoadFaildAdView()");
            }
        });

        if (adView != null) {
            lastAdShownTime = System.currentTimeMillis();
            adContainer.removeAllViews();
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
        }

        // Set whether or not a view came back, so a pending or failed load still starts the
        // three-minute wait.
        lastAdShownTime = System.currentTimeMillis();
    }

    private void initViews() {
        adButton = rootView.findViewById(R.id.ad);
        // Hides the interstitial button when the remove-ad purchase is already stored in
        // preferences.
        if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro") || this.prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false) ) {
            adButton.setVisibility(View.GONE);
        }

        // The listener is attached even when the button is hidden, so making it visible again
        // needs no rebinding.
        adButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InterstitialAdManager.getInstance().showAd();
            }
        });

        adContainer = (LinearLayout) rootView.findViewById(R.id.lvAds);
        buyContainer = (LinearLayout) rootView.findViewById(R.id.ll_buy);
    	commentView = (TextView) rootView.findViewById(R.id.tv_comment);
    	proView = (TextView) rootView.findViewById(R.id.tv_getpro);
    	protipsView = (TextView) rootView.findViewById(R.id.tv_protips);
    	moreAppView = (TextView) rootView.findViewById(R.id.tv_moreapp);
    	protipsLine = rootView.findViewById(R.id.line_protips);

    	removeLogoBuyView = (TextView) rootView.findViewById(R.id.tvBuyRemoveLogo);
    	removeLogoBuyView.setOnClickListener(this);
    	
    	removeAdBuyView = (TextView) rootView.findViewById(R.id.tvBuyRemoveAd);
    	removeAdBuyView.setOnClickListener(this);
    	
    	removeAdView = rootView.findViewById(R.id.tv_removeAd);
    	removeAdView.setOnClickListener(this);
    	
    	removeLogoView = rootView.findViewById(R.id.tv_removeLogo);
    	removeLogoView.setOnClickListener(this);
    	
    	// Restores the purchased state from preferences so bought items stay unclickable after a
    	// restart; the remove-logo purchase also hides the interstitial button.
    	if (prefs.getBoolean("KEY_IS_BUY_REMOVE_LOGO", false)) {
    		removeLogoBuyView.setText(R.string.mall_purchased);
			removeLogoBuyView.setClickable(false);
			removeLogoView.setClickable(false);
            adButton.setVisibility(View.GONE);
    	}
    	
    	if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
    		removeAdBuyView.setText(R.string.mall_purchased);
    		removeAdBuyView.setClickable(false);
    		removeAdView.setClickable(false);
    	}
    	
    	commentView.setOnClickListener(this);
    	proView.setOnClickListener(this);
    	protipsView.setOnClickListener(this);
    	moreAppView.setOnClickListener(this);
    	rootView.findViewById(R.id.tv_shareapp).setOnClickListener(this);
    	rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.tv_audios).setOnClickListener(this);
        rootView.findViewById(R.id.tv_videos).setOnClickListener(this);
    	
    	if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")) {
    		protipsLine.setVisibility(View.GONE);
    		protipsView.setVisibility(View.GONE);
    		proView.setVisibility(View.GONE);
            buyContainer.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void onClick(View v) {
    	// Dispatches by view id; each text row and its buy button share one branch, so tapping
    	// either does the same thing.
    	if (v.getId() == R.id.tv_comment) {
    		StoreUtils.rateAppAndMarkRated(getActivity());
    		AnalyticsTracker.getInstance().trackEvent("点击", "去评论-设置", "");
    	} else if (v.getId() == R.id.tv_getpro) {
    		// Back presses and outside touches cannot close this dialog, so it is left only
    		// through its buttons.
    		final CustomDialog dialog = new CustomDialog(this.getActivity());
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(R.string.pro_no_ad_and_remove_logo);
            dialog.setPositiveButton(R.string.menu_goto_no_ads, new View.OnClickListener() {
                @Override public void onClick(View v) {
                	AnalyticsTracker.getInstance().trackEvent("点击", "设置-Pro下载", "");
                    StoreUtils.openProVersionStore(getActivity());
                }
            });
            dialog.setNegativeButton(R.string.no_thanks, null);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any dismissal clears the activity's rateDialogShown flag.
                    mainActivity.rateDialogShown = false;
                }
            });
            dialog.show();
    	} else if (v.getId() == R.id.back) {
            mainActivity.closeDrawer();
        } else if (v.getId() == R.id.tv_protips) {
    		AnalyticsTracker.getInstance().trackEvent("点击", "设置-获取优惠码", "");
            StoreUtils.openBlankViewIntent(getActivity());
        } else if (v.getId() == R.id.tv_moreapp) {
    		AnalyticsTracker.getInstance().trackEvent("点击", "设置-其他APP", "");
            StoreUtils.openPublisherSearch(this.getActivity());
        } else if (v.getId() == R.id.tv_shareapp) {
            ShareGridDialogFragment shareDialog = ShareGridDialogFragment.newAppInstance();
            shareDialog.show(getActivity().getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.tv_audios) {
            startActivity(new Intent(getActivity(), AudioListActivity.class));
        } else if (v.getId() == R.id.tv_videos) {
            startActivity(new Intent(getActivity(), VideoListActivity.class));
        } else if (v.getId() == R.id.tv_removeAd || v.getId() == R.id.tvBuyRemoveAd) {
            // Only starts the purchase flow; the row changes to purchased later, when the matching
            // broadcast reaches purchaseReceiver.
            mainActivity.startPurchase(BillingItems.Product.REMOVE_AD);
    		AnalyticsTracker.getInstance().trackEvent("点击", "设置-移除ad", "");
        } else if (v.getId() == R.id.tv_removeLogo || v.getId() == R.id.tvBuyRemoveLogo) {
            mainActivity.startPurchase(BillingItems.Product.REMOVE_LOGO);
    		AnalyticsTracker.getInstance().trackEvent("点击", "设置-移除logo", "");
        }
    }
}
