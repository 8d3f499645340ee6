/*
 * Lists the audio files in the app's audio directory, newest first, with an optional native ad row
 * on top, and opens a detail dialog when a file is tapped. A LoadAudioTask lists and sorts files
 * on a background thread. It then hands a mixed list of an ad View and File objects to the single
 * MixedListAdapter on the main thread. The same task runs again after a delete from the dialog and
 * when updateReceiver gets a delete or remove-ad broadcast. The receiver is registered at the end
 * of onCreate and unregistered in onDestroy, so the two calls must stay paired.
 */
package com.alrovik.karthusorianna.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.adapter.MixedListAdapter;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.ads.NativeAdManager;
import com.alrovik.karthusorianna.dialog.AudioDetailDialog;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.NativeAdService.AdListener2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * audioListView and adapter are set once in onCreate; each reload replaces the adapter's items
 * rather than the adapter itself.
 */
public class AudioListActivity extends BaseActivity implements View.OnClickListener {
    private ListView audioListView;
    private MixedListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_list);
        findViewById(R.id.back).setOnClickListener(this);
        View adContainer = findViewById(R.id.ad);
        // The ad strip is hidden when the stored remove-ad flag is true; the comparison of two
        // fixed package strings before it is false, so the flag alone decides.
        SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
        // 如果是专业版,去掉广告
        if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")||sharedPreferences.getBoolean("KEY_IS_BUY_REMOVE_AD",false)){
            adContainer.setVisibility(View.GONE);
        }

        adContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialAdManager.getInstance().showAd();
            }
        });
        audioListView = (ListView) findViewById(R.id.audioListView);
        adapter = new MixedListAdapter(this);
        audioListView.setAdapter(adapter);

        audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter can hold an ad View as well as File items; only File rows open the
                // dialog, so a tap on the ad row does nothing here.
                if (adapter.getItem(position) instanceof File) {
                    // Mode 2 is passed to the dialog with the file path; the dialog hands the path
                    // back to onDelete.
                    AudioDetailDialog audioDetailFileDialog = new AudioDetailDialog(AudioListActivity.this, 2,((File)adapter.getItem(position)).getPath(), new AudioDetailDialog.Callback() {
                        @Override
                        public void onDelete(String fileName) {
                            // The dialog returns the path it was given, so this rebuilds the same
                            // File. The list reloads only when delete returns true, but the
                            // interstitial is requested whether or not the delete worked.
                            File file = new File(fileName);
                            if (file.delete()) {
                                Toast.makeText(AudioListActivity.this, AudioListActivity.this.getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();

                                // Unlike the other loads this uses execute(), which runs on
                                // AsyncTask's default serial executor.
                                new LoadAudioTask().execute();
                            }
                            InterstitialAdManager.getInstance().showLoadCompleteedAD();
                        }

                        @Override
                        public void onRingtoneSet() {
                            InterstitialAdManager.getInstance().showLoadCompleteedAD();
                        }
                    });
                    audioDetailFileDialog.show();
                }
            }
        });
        // Initial load on the thread pool; the list stays empty until onPostExecute sets the
        // items.
        new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        BroadcastUtils.registerRemoveAdReceiver(updateReceiver);
    }

    /**
     * Both handled actions reload the list, and the remove-ad action also hides the ad strip,
     * which is looked up again and null-checked here; any other action is ignored.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BroadcastUtils.deleteVideoAction)) {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (action.equals(BroadcastUtils.removeAdAction)) {
                new LoadAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
        BroadcastUtils.unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen("音频列表界面");
    }

    /**
     * The params are passed to listAudioFiles but not read there, so execute() with no arguments
     * is enough.
     */
    private class LoadAudioTask extends AsyncTask<String, Void, List<File>> {
        @Override
        protected List<File> doInBackground(String... params) {
            return listAudioFiles(params);
        }

        @Override
        protected void onPostExecute(List<File> fileList) {
            showFiles(fileList);
        }

        protected List<File> listAudioFiles(String... params) {
            // listFiles returns null when the directory is missing or unreadable; that case yields
            // an empty list.
            File[] files = AudioPaths.getAudiosDir(AudioListActivity.this).listFiles();
            List<File> fileList = new ArrayList<File>();
            if (files != null) {
                for (File f : files) {
                    // Only regular files whose names do not contain ".temp" are kept, so
                    // subdirectories and temp files are skipped.
                    if (f.isFile() && !f.getName().contains(".temp")) {
                        fileList.add(f);
                    }
                }
            }
            // 排序
            Collections.sort(fileList, new Comparator<File>() {

                public int compare(File o1, File o2) {
                    // Newest first: for times 2000 and 1000 the first file gets -1 and sorts
                    // ahead; equal times give 0 and keep their order.
                    return o1.lastModified() > o2.lastModified() ? -1 : o1.lastModified() == o2.lastModified() ? 0 : 1;
                }
            });
            return fileList;
        }

        protected void showFiles(List<File> fileList) {
            List<Object> items = new ArrayList<>();
            NativeAdManager nativeAdManager = NativeAdManager.getInstance();
            // getAdView may return a ready view now, which becomes the first item, or the listener
            // may add one later as a header once it loads; a failed load leaves only the files.
            View adView = nativeAdManager.getAdView(NativeAdManager.shortAdSize, new AdListener2() {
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
            // setItems replaces the whole list, so each reload rebuilds it from the ad view and
            // the fresh file list.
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
