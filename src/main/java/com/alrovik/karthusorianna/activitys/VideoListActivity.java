/*
 * Lists the files in the videos folder, newest first, with a native ad as the first row when one
 * is ready. LoadVideoTask lists the folder on the thread pool and hands VideoListAdapter a mixed
 * list of ad View and File items. One receiver reloads the list after a delete broadcast, and
 * after a remove-ad broadcast it also hides the ad strip. Deleting through showOptionsDialog only
 * sends the broadcast, so the receiver does the reload.
 */
package com.alrovik.karthusorianna.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.adapter.VideoListAdapter;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.dialog.CustomDialog;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.share.ShareGridDialogFragment;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.NativeAdService.AdListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Screen listing saved videos newest first under an optional native ad header; each row's edit
 * icon opens showOptionsDialog, which shares or deletes that video.
 */
public class VideoListActivity extends BaseActivity implements View.OnClickListener {
    private ListView videoListView;
    private VideoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        findViewById(R.id.back).setOnClickListener(this);
        // The ad strip is hidden here when the remove-ad flag is already true in the default
        // preferences; otherwise it stays until a remove-ad broadcast arrives.
        View adContainer = findViewById(R.id.ad);
        SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
        // 如果是专业版,去掉广告
        if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")||sharedPreferences.getBoolean("KEY_IS_BUY_REMOVE_AD",false)){
            adContainer.setVisibility(View.GONE);
        }

        // Tapping the ad strip shows an interstitial ad; the listener is set even when the strip
        // is hidden.
        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialAdManager.getInstance().showAd();
            }
        });
        videoListView = (ListView) findViewById(R.id.videoListView);
        adapter = new VideoListAdapter(this);
        videoListView.setAdapter(adapter);

        // Runs on the shared thread pool rather than the serial AsyncTask executor, so the first
        // load does not queue behind other tasks.
        new LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // 删除视频后重新加载列表；购买去广告后隐藏广告
        BroadcastUtils.registerDeleteVideoReceiver(updateReceiver);
        BroadcastUtils.registerRemoveAdReceiver(updateReceiver);
    }

    /**
     * One receiver handles both actions, so onDestroy needs a single unregister; any other action
     * is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BroadcastUtils.deleteVideoAction)) {
                new LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.equals(BroadcastUtils.removeAdAction)) {
                // The strip is looked up again here because the receiver keeps no view reference,
                // and the list is rebuilt from scratch.
                new LoadVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                View adContainer = findViewById(R.id.ad);
                if (adContainer != null) {
                    adContainer.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver lives for the whole screen, not
        // only while it is visible.
        BroadcastUtils.unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, so coming back to it counts as
        // another screen view.
        AnalyticsTracker.getInstance().trackScreen("视频列表界面");
    }

    /**
     * 视频的操作：分享或删除
     */
    public void showOptionsDialog(final File file) {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(file.getName());
        dialog.setPositiveButton(R.string.share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareGridDialogFragment.newVideoInstance(file.getAbsolutePath()).show(getSupportFragmentManager(), "ShareDialogFragment");
            }
        });
        dialog.setNegativeButton(R.string.delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the delete fails, no message is shown and nothing is broadcast, so the list
                // keeps the file.
                if (file.delete()) {
                    Toast.makeText(VideoListActivity.this, getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();
                    // 列表由updateReceiver收到广播后重新加载
                    BroadcastUtils.sendDeleteVideoBroadcast();
                }
            }
        });
        dialog.show();
    }

    /**
     * Lists the Videos folder off the main thread and rebuilds the adapter on it.
     */
    private class LoadVideoTask extends AsyncTask<String, Void, List<File>> {
        @Override
        protected List<File> doInBackground(String... params) {
            // listFiles gives null when the folder is missing or unreadable; the list is then
            // empty instead of failing.
            File[] files = AudioPaths.getVideosDir(VideoListActivity.this).listFiles();
            List<File> fileList = new ArrayList<File>();
            if (files != null) {
                for (File f : files) {
                    // Directories are left out, and so is any name that contains .temp at any
                    // position.
                    if (f.isFile() && !f.getName().contains(".temp")) {
                        fileList.add(f);
                    }
                }
            }
            // 排序：最新的在前
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    // Newer lastModified sorts first: times 2000 and 1000 compare as -1, so the
                    // 2000 file comes first. Equal times give 0, and the stable sort keeps them in
                    // listFiles order.
                    return o1.lastModified() > o2.lastModified() ? -1 : o1.lastModified() == o2.lastModified() ? 0 : 1;
                }
            });
            return fileList;
        }

        @Override
        protected void onPostExecute(List<File> fileList) {
            List<Object> items = new ArrayList<>();
            // 立即拿到的广告放在第一行，稍后加载完成的通过addHeader加入
            View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.shortAdSize, new AdListener2() {
                @Override
                public void onAdLoaded(View view) {
                    if (view != null) {
                        adapter.addHeader(view);
                    }
                }

                @Override
                public void onAdFailed() {

                }
            });
            if (adView != null) {
                items.add(adView);
            }
            items.addAll(fileList);
            // setItems replaces the whole list, so a reload after a delete drops the rows of files
            // no longer on disk.
            adapter.setItems(items);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
