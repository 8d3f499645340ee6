/*
 * Runs the main pad screen: two swipeable pages of sound pads, a volume panel, a settings drawer,
 * a banner ad, a recorder and an exit popup. When the PadManager singleton has not loaded,
 * onCreate sends the user to SplashActivity and builds nothing. Otherwise initViews collects the
 * pad views into eight groups in allPadGroups and wires every pad to one shared click and
 * long-click listener that calls PadManager by view id. The record button starts recording on the
 * first tap; the second tap runs stopRecording, then a name dialog, then finishRecording, then a
 * file dialog. A broadcast receiver and SharedPreferences flags decide whether lock overlays and
 * ads are shown.
 */
package com.alrovik.karthusorianna.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.karthusorianna.AppFlags;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.ads.BannerAdManager;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.adapter.VolumeAdapter;
import com.alrovik.karthusorianna.adapter.ViewPagerAdapter;
import com.alrovik.karthusorianna.dialog.AudioDetailDialog;
import com.alrovik.karthusorianna.dialog.CustomDialog;
import com.alrovik.karthusorianna.dialog.SaveFileDialog;
import com.alrovik.karthusorianna.dialog.VolumeDialog;
import com.alrovik.karthusorianna.recorder.PadManager;
import com.alrovik.karthusorianna.recorder.Recorder;
import com.alrovik.karthusorianna.recorder.SoundPad;
import com.alrovik.karthusorianna.settings.SettingsFragment;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.alrovik.karthusorianna.sharing.StoreUtils;
import com.lordavia.common.util.Logger;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.BannerAdViewBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private View padsPageA, padsPageB;
	private ImageButton volumeButton, recordButton;
	private TextView switchAbButton;
	private ListView volumeList;
	private VolumeAdapter volumeAdapter;

	/**
	 * Each of these eight groups holds six pad views that initViews fills; the first four groups
	 * come from page A and the last four from page B.
	 */
	private List<View> bassPads = new ArrayList<View>();
	private List<View> drumPads = new ArrayList<View>();
	private List<View> loopPads = new ArrayList<View>();
	private List<View> synthPads = new ArrayList<View>();
	private List<View> percussionPads = new ArrayList<View>();
	private List<View> melodicPads = new ArrayList<View>();
	private List<View> leadPads = new ArrayList<View>();
	private List<View> vocalPads = new ArrayList<View>();

	/**
	 * The lock views are hidden once rating is recorded. They get no listeners and are kept out of
	 * allPadGroups, so selection and volume tracking never reach them.
	 */
	private List<View> lockPads = new ArrayList<View>();
	/**
	 * The synth and vocal pads share this one timestamp, so a quick tap on one group can block a
	 * tap on the other.
	 */
	private long lastClickTime;

	private boolean recording = false;
	/**
	 * The dialog is created lazily on the first save and reused for both export stages; its
	 * message is reset before each show.
	 */
	private ProgressDialog progressDialog;

	private DrawerLayout drawerLayout;
	private RelativeLayout menuLayout;
	private SettingsFragment menuFragment;

	/**
	 * Holds the eight groups in the order they were added. It is used for one-per-group selection,
	 * for clearing every pad, and for mapping a SoundPad's view id back to its view.
	 */
	private List<List<View>> allPadGroups = new ArrayList<List<View>>();

	/**
	 * 电子音乐banner
	 */
	private LinearLayout adContainer;
	private PopupWindow exitPopup;
	private BannerAdViewBase bannerAd;

	/**
	 * Set when onCreate redirects to the splash screen, so onDestroy does not release a PadManager
	 * that this instance never used.
	 */
	private boolean notInitialized = false;
	private View awardView;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Calling finish() inside onCreate makes Android skip onStart and onResume and go straight
		// to onDestroy. Because of that, the view fields left null on this path are never used.
		if (!PadManager.getInstance().isLoaded()) {
			notInitialized = true;
			finish();

			startActivity(new Intent(this, SplashActivity.class));
			Logger.log("ElectronicMusicPads not init,start SplashActivity");
		} else {
			setContentView(R.layout.activity_main);

			initViews();

			SharedPreferences sharedPrefs = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
			// When AppFlags.enabled is false the default is true, so the locks are hidden even if
			// no rating was ever stored. When it is true, the locks stay until the commented key
			// is written.
			boolean isCommented = sharedPrefs.getBoolean(PreferenceKeys.commentedKey, AppFlags.enabled ? false : true);
			if (isCommented) {
				hideLockedPads();
			}

			// One receiver handles both actions and is unregistered in onDestroy.
			BroadcastUtils.registerCommentedReceiver(receiver);
			BroadcastUtils.registerRemoveAdReceiver(receiver);

			if ("version_google_play_free".equals("version_xiaomi_free")) {
				findViewById(R.id.setting).setVisibility(View.GONE);
			}
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BroadcastUtils.commentedAction)) {
				hideLockedPads();
			} else if (intent.getAction().equals(BroadcastUtils.removeAdAction)) {
				// Removing ads hides the banner container and the ad button at once; onResume checks
				// the preferences again each time the screen comes back.
				adContainer.setVisibility(View.GONE);
				findViewById(R.id.ad).setVisibility(View.GONE);
			}
		}
	};

	private void initViews() {

		/**
		 * 设置界面
		 */
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		menuLayout = (RelativeLayout) findViewById(R.id.menu);

		menuFragment = new SettingsFragment();
		// The settings fragment lives inside the drawer's menu container; closeDrawer lets other
		// code shut the drawer again.
		getSupportFragmentManager().beginTransaction().add(R.id.menu, menuFragment).commit();

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View arg0, float arg1) {

			}

			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerOpened(View arg0) {
				Logger.log("onDrawerOpened");
				// The drawer's ad view is refreshed each time the drawer is opened, not just once.
				menuFragment.refreshAdView();
			}

			@Override
			public void onDrawerClosed(View arg0) {

			}
		});

		adContainer = (LinearLayout) findViewById(R.id.lvAds);
		bannerAd = BannerAdManager.getInstance().createBannerAdView(this, 0,
				"YOUR_ADMOB_BANNER_AD_UNIT_ID");
		// When the ad manager returns no view, the container is left untouched here; onResume then
		// hides it because bannerAd is null.
		if (bannerAd != null) {
			adContainer.setVisibility(View.VISIBLE);
			adContainer.addView(bannerAd);
			bannerAd.loadAd();
		}
		// The ad button is hidden once the remove-ad purchase flag is true; otherwise it opens an
		// interstitial ad.
		View adButton = findViewById(R.id.ad);
		SharedPreferences sharedPrefs = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
		// 专业版或者买了移除广告，都隐藏掉广告入口
		if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")
				|| sharedPrefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			adButton.setVisibility(View.GONE);
		}

		volumeButton = (ImageButton) findViewById(R.id.setVolume);
		volumeButton.setOnClickListener(this);
		volumeList = (ListView) findViewById(R.id.lvSetVolumes);
		volumeAdapter = new VolumeAdapter(this, volumeCallback);
		volumeList.setAdapter(volumeAdapter);

		switchAbButton = (TextView) findViewById(R.id.switch_a_b);
		switchAbButton.setOnClickListener(this);

		findViewById(R.id.setting).setOnClickListener(this);

		adButton.setOnClickListener(this);

		recordButton = (ImageButton) findViewById(R.id.record);
		recordButton.setOnClickListener(this);
		awardView = findViewById(R.id.ivAward);
		if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")) {
			awardView.setVisibility(View.GONE);
		} else {
			// The award icon keeps its shake animation and opens LuckyRollerAct when tapped.
			final Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.award);
			awardView.startAnimation(shakeAnimation);
			awardView.setOnClickListener(this);
		}

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		LayoutInflater layoutInflater = getLayoutInflater();
		// The pages are inflated without a parent; ViewPagerAdapter places them in the pager.
		padsPageA = layoutInflater.inflate(R.layout.layout_pads_a, null);
		padsPageB = layoutInflater.inflate(R.layout.layout_pads_b, null);

		List<View> pageList = new ArrayList<View>();
		pageList.add(padsPageA);
		pageList.add(padsPageB);

		ViewPagerAdapter adapter = new ViewPagerAdapter(pageList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				if (position == 1) {
					switchAbButton.setText(R.string.b);
				} else {
					switchAbButton.setText(R.string.a);
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Every pad gets the same two listeners. The listeners use the view's id as the pad key
		// for PadManager and VolumeDialog.
		bassPads.add(padsPageA.findViewById(R.id.bass0));
		bassPads.add(padsPageA.findViewById(R.id.bass1));
		bassPads.add(padsPageA.findViewById(R.id.bass2));
		bassPads.add(padsPageA.findViewById(R.id.bass3));
		bassPads.add(padsPageA.findViewById(R.id.bass4));
		bassPads.add(padsPageA.findViewById(R.id.bass5));
		for (View pad : bassPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(bassPads);

		drumPads.add(padsPageA.findViewById(R.id.drum0));
		drumPads.add(padsPageA.findViewById(R.id.drum1));
		drumPads.add(padsPageA.findViewById(R.id.drum2));
		drumPads.add(padsPageA.findViewById(R.id.drum3));
		drumPads.add(padsPageA.findViewById(R.id.drum4));
		drumPads.add(padsPageA.findViewById(R.id.drum5));
		for (View pad : drumPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(drumPads);

		loopPads.add(padsPageA.findViewById(R.id.loop0));
		loopPads.add(padsPageA.findViewById(R.id.loop1));
		loopPads.add(padsPageA.findViewById(R.id.loop2));
		loopPads.add(padsPageA.findViewById(R.id.loop3));
		loopPads.add(padsPageA.findViewById(R.id.loop4));
		loopPads.add(padsPageA.findViewById(R.id.loop5));
		for (View pad : loopPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(loopPads);

		synthPads.add(padsPageA.findViewById(R.id.synth0));
		synthPads.add(padsPageA.findViewById(R.id.synth1));
		synthPads.add(padsPageA.findViewById(R.id.synth2));
		synthPads.add(padsPageA.findViewById(R.id.synth3));
		synthPads.add(padsPageA.findViewById(R.id.synth4));
		synthPads.add(padsPageA.findViewById(R.id.synth5));
		for (View pad : synthPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(synthPads);

		percussionPads.add(padsPageB.findViewById(R.id.percission0));
		percussionPads.add(padsPageB.findViewById(R.id.percission1));
		percussionPads.add(padsPageB.findViewById(R.id.percission2));
		percussionPads.add(padsPageB.findViewById(R.id.percission3));
		percussionPads.add(padsPageB.findViewById(R.id.percission4));
		percussionPads.add(padsPageB.findViewById(R.id.percission5));
		for (View pad : percussionPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(percussionPads);

		melodicPads.add(padsPageB.findViewById(R.id.melodic0));
		melodicPads.add(padsPageB.findViewById(R.id.melodic1));
		melodicPads.add(padsPageB.findViewById(R.id.melodic2));
		melodicPads.add(padsPageB.findViewById(R.id.melodic3));
		melodicPads.add(padsPageB.findViewById(R.id.melodic4));
		melodicPads.add(padsPageB.findViewById(R.id.melodic5));
		for (View pad : melodicPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(melodicPads);

		leadPads.add(padsPageB.findViewById(R.id.lead0));
		leadPads.add(padsPageB.findViewById(R.id.lead1));
		leadPads.add(padsPageB.findViewById(R.id.lead2));
		leadPads.add(padsPageB.findViewById(R.id.lead3));
		leadPads.add(padsPageB.findViewById(R.id.lead4));
		leadPads.add(padsPageB.findViewById(R.id.lead5));
		for (View pad : leadPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(leadPads);

		vocalPads.add(padsPageB.findViewById(R.id.vocal0));
		vocalPads.add(padsPageB.findViewById(R.id.vocal1));
		vocalPads.add(padsPageB.findViewById(R.id.vocal2));
		vocalPads.add(padsPageB.findViewById(R.id.vocal3));
		vocalPads.add(padsPageB.findViewById(R.id.vocal4));
		vocalPads.add(padsPageB.findViewById(R.id.vocal5));
		for (View pad : vocalPads) {
			pad.setOnClickListener(padClickListener);
			pad.setOnLongClickListener(padLongClickListener);
		}
		allPadGroups.add(vocalPads);

		// The lock views are only collected here; hideLockedPads makes them GONE.
		lockPads.add(padsPageB.findViewById(R.id.lock0));
		lockPads.add(padsPageB.findViewById(R.id.lock1));
		lockPads.add(padsPageB.findViewById(R.id.lock2));
		lockPads.add(padsPageB.findViewById(R.id.lock3));
		lockPads.add(padsPageB.findViewById(R.id.lock4));
		lockPads.add(padsPageB.findViewById(R.id.lock5));

	}

	/**
	 * A selected pad is stopped and unselected. Synth and vocal pads are never marked selected, so
	 * each tap plays them again, limited by a 200 ms tap gap. Pads in the other groups act like
	 * one-choice groups: the whole group is unselected and then the tapped pad is selected. Only
	 * the selected state of the other pads changes here; no stopPad call is made for them.
	 */
	private View.OnClickListener padClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isLocked(v)) {
				return;
			}

			if (v.isSelected()) {
				PadManager.getInstance().stopPad(v.getId());

				v.setSelected(false);
			} else {
				if (synthPads.contains(v) || vocalPads.contains(v)) {
					long now = System.currentTimeMillis();
					// Example: an accepted tap at 1000 ms and a next tap at 1150 ms gives 150 <
					// 200, so that tap is dropped and lastClickTime stays 1000. A tap at 1250 ms
					// gives 250 and plays.
					if (now - lastClickTime < 200) {
						return;
					}
					lastClickTime = now;
				}
				PadManager.getInstance().playPad(v.getId());

				if (!synthPads.contains(v) && !vocalPads.contains(v)) {
					deselectGroup(v);
					v.setSelected(true);
				}
			}
		}
	};

	/**
	 * 取消该按钮所在分组中所有按钮的选中状态
	 */
	private void deselectGroup(View v) {
		// Only the first group that holds v is cleared; a view that is in no group changes
		// nothing.
		for (List<View> group : allPadGroups) {
			if (!group.contains(v)) {
				continue;
			}

			for (View view : group) {
				view.setSelected(false);
			}
			break;
		}
	}

	private View.OnLongClickListener padLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the short click does not also play or
			// stop the pad.
			new VolumeDialog(MainActivity.this, v).show();

			return true;
		}
	};

	/**
	 * While a slider in the volume list is dragged, the matching pad view shows as pressed. The
	 * lookup matches SoundPad.getViewId against the view ids and returns at the first match.
	 */
	private VolumeAdapter.VolumeListener volumeCallback = new VolumeAdapter.VolumeListener() {
		@Override
		public void onTrackingStart(final SoundPad pad) {
			for (List<View> pads : allPadGroups) {
				for (View padView : pads) {
					if (padView.getId() == pad.getViewId()) {
						padView.setPressed(true);
						return;
					}
				}
			}
		}

		@Override
		public void onTrackingStop(final SoundPad pad) {
			for (List<View> pads : allPadGroups) {
				for (View padView : pads) {
					if (padView.getId() == pad.getViewId()) {
						padView.setPressed(false);
						return;
					}
				}
			}
		}
	};

	public void closeDrawer() {
		drawerLayout.closeDrawer(Gravity.START);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores key repeats while Back is held. The first Back closes the
		// volume panel if it is open; otherwise the exit popup opens. The key is always consumed,
		// so the activity only closes through the popup's exit button.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!hideVolumePanel()) {
				showExitPopup();
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsTracker.getInstance().trackScreen("主界面");
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences sharedPrefs = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
		// The value is compared against System.currentTimeMillis(), and -1 means no ad-free
		// period. Example: until = now + 60000 keeps the banner hidden for another minute.
		long until = sharedPrefs.getLong("KEY_NO_AD_EXPIRE", -1);

		if (bannerAd == null || (until != -1 && System.currentTimeMillis() < until)
				|| sharedPrefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
			adContainer.setVisibility(View.GONE);
		} else {
			adContainer.setVisibility(View.VISIBLE);
		}

		// The banner is resumed and paused in step with the activity's lifecycle.
		if (bannerAd != null) {
			bannerAd.resume();
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered even on the redirect path, because onCreate registers it
		// only after the PadManager check.
		BroadcastUtils.unregisterReceiver(receiver);

		if (!notInitialized) {
			PadManager.getInstance().release();
		}
		super.onDestroy();

		if (bannerAd != null) {
			bannerAd.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerAd != null) {
			bannerAd.pause();
		}
	}

	/**
	 * Called when recording stops, so the pads' selected state is cleared.
	 */
	private void deselectAllPads() {

		for (List<View> pads : allPadGroups) {
			for (View pad : pads) {
				pad.setSelected(false);
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.switch_a_b) {
			// Switching pages also rebuilds an open volume list so it shows the new page's pads.
			if (viewPager.getCurrentItem() == 0) {
				viewPager.setCurrentItem(1);
				switchAbButton.setText(R.string.b);
			} else {
				viewPager.setCurrentItem(0);
				switchAbButton.setText(R.string.a);
			}

			if (volumeButton.isSelected()) {
				updateVolumeList();
			}
		} else if (v.getId() == R.id.setting) {
			drawerLayout.openDrawer(Gravity.START);
		} else if (v.getId() == R.id.ad) {
			InterstitialAdManager.getInstance().showAd();
			hideVolumePanel();
		} else if (v.getId() == R.id.ivAward) {
			startActivity(new Intent(this, LuckyRollerAct.class));
			hideVolumePanel();
		} else if (v.getId() == R.id.record) {
			// Stopping clears the animation and every pad selection before the export starts. Each
			// record-button tap also closes the volume panel.
			if (recording) {
				stopRecordAnimation();
				recording = false;
				deselectAllPads();

				saveRecording();
			} else {
				startRecordAnimation();
				recording = true;
				PadManager.getInstance().startRecording();
			}

			hideVolumePanel();
		} else if (v.getId() == R.id.btn_sureexit) {
			exitPopup.dismiss();
			this.finish();

		} else if (v.getId() == R.id.btn_gotorate) {
			exitPopup.dismiss();
			StoreUtils.rateAppAndMarkRated(this);
			AnalyticsTracker.getInstance().trackEvent("点击", "去评论-退出", "");

		} else if (v.getId() == R.id.setVolume) {
			volumeButton.setSelected(!volumeButton.isSelected());

			if (volumeButton.isSelected()) {
				updateVolumeList();
				volumeList.setVisibility(View.VISIBLE);
			} else {
				volumeList.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * This assumes getPads lists page A's pads first and then page B's, split into two halves.
	 * Example: 48 pads gives size 24, so page 1 shows indices 24 to 47.
	 */
	private void updateVolumeList() {
		int pageIndex = viewPager.getCurrentItem();

		List<SoundPad> allPads = PadManager.getInstance().getPads();
		List<SoundPad> pads = new ArrayList<SoundPad>();
		int size = allPads.size() / 2;
		for (int i = pageIndex * size; i < (pageIndex + 1) * size; i++) {
			pads.add(allPads.get(i));
		}

		volumeAdapter.setItems(pads, pageIndex);
	}

	/**
	 * Returns whether the panel was open, so onKeyDown knows if Back was used up by closing it.
	 */
	private boolean hideVolumePanel() {
		if (volumeButton.isSelected()) {
			volumeButton.setSelected(false);
			volumeList.setVisibility(View.GONE);
			return true;
		}

		return false;
	}

	/**
	 * This is the first export stage. stopRecording reports success or failure through the
	 * listener; success opens the naming dialog and an error shows a toast. The progress dialog
	 * cannot be cancelled, so the user waits for one of the two results.
	 */
	private void saveRecording() {

		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.saveing));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
		}
		progressDialog.setMessage(getString(R.string.in_processing));
		progressDialog.show();

		PadManager.getInstance().stopRecording(new Recorder.ExportListener() {
			@Override
			public void onSuccess() {
				progressDialog.dismiss();

				showSaveDialog();
			}

			@Override
			public void onError() {
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showSaveDialog() {

		SaveFileDialog dialog = new SaveFileDialog(this, getResources());
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCallback(new SaveFileDialog.SaveCallback() {
			@Override
			public void onSave(final String name, final boolean isFading) {
				progressDialog.setMessage(getString(R.string.saveing));
				progressDialog.show();

				PadManager.getInstance().finishRecording(new Recorder.ExportCallback() {
					@Override
					public void onExported(String filePath) {
						progressDialog.dismiss();

						if (TextUtils.isEmpty(filePath)) {
							Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
						} else {
							showFileOptions(filePath);
						}
					}
				}, name, isFading);
			}

			@Override
			public void onCancel() {
				// Cancelling the name dialog discards the recording and shows an interstitial ad.
				PadManager.getInstance().cancelRecording();
				InterstitialAdManager.getInstance().showLoadCompleteedAD();
			}
		});

		dialog.show();
	}

	/**
	 * The file dialog is opened for the new file. Delete removes the file and shows a toast only
	 * when File.delete() returns true. Any dismissal shows an interstitial ad.
	 */
	private void showFileOptions(final String filePath) {
		AudioDetailDialog dialog = new AudioDetailDialog(this, 1, filePath,
				new AudioDetailDialog.Callback() {
					@Override
					public void onDelete(String path) {
						File file = new File(path);
						if (file.delete()) {
							String tip = getResources().getString(R.string.delete_succeed, file.getName());
							Toast.makeText(MainActivity.this, tip, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onRingtoneSet() {
					}
				});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {

				InterstitialAdManager.getInstance().showLoadCompleteedAD();
			}
		});
		dialog.show();
	}

	/**
	 * The content view is inflated again on each Back press, while the PopupWindow object is
	 * created once and reused. When a rating has been stored, the rating prompt is replaced by a
	 * native ad if one is available. Tapping the background dismisses the popup.
	 */
	private void showExitPopup() {
		SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);

		View contentView = View.inflate(this, R.layout.pop_exit, null);
		Button cancelButton = (Button) contentView.findViewById(R.id.btn_sureexit);
		Button goToRateButton = (Button) contentView.findViewById(R.id.btn_gotorate);

		if (sharedPreferences.getBoolean(PreferenceKeys.commentedKey, false)) {
			goToRateButton.setVisibility(View.GONE);
			contentView.findViewById(R.id.pnl_rateNotification).setVisibility(View.GONE);

			LinearLayout nativeAdRoot = (LinearLayout) contentView.findViewById(R.id.rootAd);
			View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.shortAdSize, null);
			if (adView != null) {
				nativeAdRoot.setVisibility(View.VISIBLE);
				nativeAdRoot.removeAllViews();
				nativeAdRoot.addView(adView);
			}
		}

		goToRateButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitPopup.dismiss();
			}
		});
		// 初始化PopupWindow
		if (exitPopup == null) {
			exitPopup = new PopupWindow(this);
			exitPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			exitPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			exitPopup.setBackgroundDrawable(new BitmapDrawable());
			exitPopup.setAnimationStyle(R.style.popwindow_bottom_menu);
			exitPopup.setFocusable(true);
			exitPopup.setOutsideTouchable(true);
		}

		exitPopup.setContentView(contentView);
		// 设置菜单显示的位置
		exitPopup.showAtLocation(adContainer, Gravity.TOP, 0, 0);
		exitPopup.update();
	}

	private void startRecordAnimation() {
		recordButton.setImageResource(R.drawable.recording_icon);

		// The cast needs recording_icon to be an animation drawable, and start() is needed because
		// such a drawable does not play by itself. stopRecordAnimation swaps in a still image.
		AnimationDrawable drawable = (AnimationDrawable) recordButton.getDrawable();
		drawable.start();
	}

	private void stopRecordAnimation() {
		recordButton.setImageResource(R.drawable.record);
	}

	/**
	 * Only vocal pads can be locked, with the same default rule as in onCreate. A locked tap shows
	 * the rating dialog and returns true, so padClickListener plays nothing.
	 */
	private boolean isLocked(View pad) {
		if (vocalPads.contains(pad)) {
			SharedPreferences sharedPrefs = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
			boolean isCommented = sharedPrefs.getBoolean(PreferenceKeys.commentedKey,
					AppFlags.enabled ? false : true);

			if (!isCommented) {
				showUnlockDialog(R.string.dlg_rate_lock);
				return true;
			}
		}

		return false;
	}

	/**
	 * The positive button opens the store rating and marks the app as rated. Dismissal clears
	 * rateDialogShown, and "no thanks" just closes the dialog.
	 */
	private void showUnlockDialog(int message) {
		final CustomDialog dialog = new CustomDialog(this);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.showFiveStar();
		dialog.setTitle(message);

		dialog.setPositiveButton(R.string.goto_now, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StoreUtils.rateAppAndMarkRated(MainActivity.this);
				AnalyticsTracker.getInstance().trackEvent("点击", "去评论-解锁", "");
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				rateDialogShown = false;
			}
		});
		dialog.setNegativeButton(R.string.no_thanks, null);
		dialog.show();
	}

	/**
	 * Called from onCreate and on the commented broadcast; hiding views that are already hidden
	 * has no further effect.
	 */
	private void hideLockedPads() {
		for (View v : lockPads) {
			v.setVisibility(View.GONE);
		}
	}

}
