/*
 * Plays a recorded audio file over a still image and turns the two into an MP4 video to save or
 * share. The audio path and the save-or-share mode come from the launching intent. The image
 * starts as a bundled background and can be swapped for a camera or gallery photo, which is first
 * cropped by CropImageActivity. savedVideoPath caches the last encoded video: save and share reuse
 * it, while a new image or a logo toggle clears it so the next action encodes again. Encoding runs
 * on a plain thread behind a modal progress dialog, then posts back to the main thread, where a
 * requested share continues; ProgressHandler moves the seek bar once per second during playback.
 */
package com.alrovik.karthusorianna.activitys;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.karthusorianna.BillingItems;
import com.alrovik.karthusorianna.PreferenceKeys;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.ads.BannerAdManager;
import com.alrovik.karthusorianna.ads.InterstitialAdManager;
import com.alrovik.karthusorianna.application.ElectronicMusicPadsApp;
import com.alrovik.karthusorianna.dialog.CustomDialog;
import com.alrovik.karthusorianna.dialog.SelectImageDialog;
import com.alrovik.karthusorianna.recorder.AudioPaths;
import com.alrovik.karthusorianna.recorder.AudioToVideoEncoder;
import com.alrovik.karthusorianna.sharing.BitmapUtils;
import com.alrovik.karthusorianna.sharing.BroadcastUtils;
import com.alrovik.karthusorianna.sharing.DurationFormatter;
import com.alrovik.karthusorianna.sharing.ShareUtils;
import com.lordavia.common.util.Logger;
import com.lordavia.common.util.analytics.AnalyticsTracker;
import com.lordavia.core.ad.BannerAdViewBase;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AudioToMVActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Holds the activity weakly so delayed messages do not keep it alive; ticks are dropped once
     * the activity is collected or activityDestroyed is set.
     */
    private static class ProgressHandler extends Handler {
        private WeakReference<AudioToMVActivity> activityRef;

        public ProgressHandler(AudioToMVActivity activity) {
            this.activityRef = new WeakReference<AudioToMVActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioToMVActivity activity = activityRef.get();
            if (activity == null || activity.activityDestroyed)
                return;

            switch (msg.what) {
                case SHOW_PROGRESS:
                    Logger.debug("lintao", "SHOW_PROGRESS");
                    activity.updateProgress();
                    // Each tick schedules the next, so the loop runs every second until
                    // SHOW_PROGRESS messages are removed on pause or completion.
                    this.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
                    break;
                default:
                    break;
            }
        }
    }

    private static final int SHOW_PROGRESS = 2;
    /**
     * Bundle key under which takePhotoUri survives recreation while the camera app is in front.
     */
    private String takePhotoUriKey="SAVED_INSTANCE_TAKE_PHOTO_URI";
    // 拍照剪切的Uri
    private Uri takePhotoUri;
    private ProgressHandler progressHandler;
    /**
     * Set first in onDestroy so handler ticks still in the queue stop before the player is
     * released.
     */
    private boolean activityDestroyed;
    //是否移除水印
    private CheckBox removeLogoCheck;
    private TextView fileNameView ;
    private ProgressDialog progressDialog;
    // 是否保存为视频? false:分享
    private boolean isSaveAsVideo;
    // 录音的音频文件路径
    private String audioPath;
    // 剪切后的图片路径
    private String cropResultPath;
    // 保存的录音视频文件路径
    private String savedVideoPath;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView audioTimeView;
    private ImageButton switchImageButton;
    private Button saveButton;
    private TextView titleView;
    private ImageView logoView;
    /**
     * Null when preparation failed; startPlayback and the seek bar listener skip their player
     * calls in that case.
     */
    private MediaPlayer mediaPlayer = null;
    private ImageView mvImageView;
    private LinearLayout adContainer;
    private BannerAdViewBase bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_audio_to_mv);
        // Restores the camera output Uri, because the activity can be recreated before
        // onActivityResult delivers the photo.
        if (savedInstanceState != null) {
            Parcelable saved = savedInstanceState.getParcelable(takePhotoUriKey);
            if (saved != null) {
                takePhotoUri = (Uri) saved;
            }
        }
        View adView = findViewById(R.id.ad);
        // The ad view is hidden when the stored remove-ad flag is true; the comparison of two
        // fixed package strings before it is false, so the flag alone decides.
        SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
        // 如果是专业版,去掉广告
        if ("com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro")||sharedPreferences.getBoolean("KEY_IS_BUY_REMOVE_AD",false)){
            adView.setVisibility(View.GONE);
        }

        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InterstitialAdManager.getInstance().showAd();
            }
        });

        // true shows the Save button and save title; false hides Save and leaves only the share
        // buttons.
        this.isSaveAsVideo = this.getIntent().getBooleanExtra("EXTRA_IS_SAVE_AS_VIDEO", false);
        this.audioPath = this.getIntent().getStringExtra("EXTRA_AUDIO_PATH");
        removeLogoCheck = (CheckBox) findViewById(R.id.rbRemoveLogo);
        fileNameView = (TextView) findViewById(R.id.tvFileName);

        playButton = (ImageButton) findViewById(R.id.ibPlay);
        mvImageView = (ImageView) findViewById(R.id.ivMVImage);
        logoView = (ImageView) findViewById(R.id.ivLogo);
        switchImageButton = (ImageButton) findViewById(R.id.ibSwitchImage);

        saveButton = (Button) findViewById(R.id.butSave);
        titleView = (TextView) findViewById(R.id.tvTitle);

        // Banner ID
        adContainer = (LinearLayout) findViewById(R.id.lvAds);
        BannerAdManager bannerAdManager = BannerAdManager.getInstance();
        String adId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
        // The banner is added only when the manager returns a view; the resume, pause and destroy
        // calls below follow the activity lifecycle and each checks for null.
        bannerAd = bannerAdManager.createBannerAdView(this, 0, adId);
        if (bannerAd != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(bannerAd);
            bannerAd.loadAd();
        }

        seekBar = (SeekBar)findViewById(R.id.sbProgress);
        currentTimeView = (TextView)findViewById(R.id.tvCurrentTime);
        audioTimeView = (TextView)findViewById(R.id.tvAudioTime);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; updateProgress also fires this listener with fromUser
                // false and must not seek. The bar's max is the duration in ms, so progress is a
                // position in ms.
                if (fromUser && mediaPlayer != null) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        removeLogoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without the remove-logo purchase, checking the box opens a buy prompt and the
                // box is forced back off; with it, the box toggles the logo overlay.
                SharedPreferences sharedPreferences = getSharedPreferences(PreferenceKeys.defaultKey, MODE_PRIVATE);
                // 专业版或已购买去水印时才能移除水印
                if (!"com.alrovik.karthusorianna".equals("com.alrovik.karthusorianna.pro") && !sharedPreferences.getBoolean("KEY_IS_BUY_REMOVE_LOGO",false)) {
                    if (isChecked) {
                        Logger.debug("not remove logo");
                        CustomDialog d = new CustomDialog(AudioToMVActivity.this);
                        d.setCancelable(false);
                        d.setCanceledOnTouchOutside(false);
                        d.setTitle(R.string.not_buy_reomve_log);
                        d.setPositiveButton(R.string.buy, new View.OnClickListener() {
                            public void onClick(View v) {
                                startPurchase(BillingItems.Product.REMOVE_LOGO);
                                AnalyticsTracker.getInstance().trackEvent("点击","转换时-移除logo","");
                            }
                        });
                        d.setNegativeButton(R.string.no_thanks, null);
                        d.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {

                                    public void onDismiss(DialogInterface dialog) {
                                        AudioToMVActivity.this.rateDialogShown = false;
                                    }
                                }
                        );
                        d.show();
                    }
                    // Unchecking re-enters this listener with isChecked false, which shows no
                    // dialog, so the prompt appears once per tap.
                    buttonView.setChecked(false);
                } else {
                    if (isChecked) {
                        logoView.setVisibility(View.GONE);
                    } else {
                        logoView.setVisibility(View.VISIBLE);
                    }
                    // The logo change invalidates any earlier video, as a new image does.
                    savedVideoPath = null;
                    fileNameView.setText("");
                }
            }
        });
        this.playButton.setOnClickListener(this);
        this.switchImageButton.setOnClickListener(this);
        this.mvImageView.setOnClickListener(this);

        this.findViewById(R.id.back).setOnClickListener(this);
        this.findViewById(R.id.ibShareFaceBook).setOnClickListener(this);
        this.findViewById(R.id.ibShareGooglePlus).setOnClickListener(this);
        this.findViewById(R.id.ibShareInstagram).setOnClickListener(this);
        this.findViewById(R.id.ibShareYoutube).setOnClickListener(this);
        this.findViewById(R.id.ibShareOther).setOnClickListener(this);
        this.findViewById(R.id.ibSwitchImage).setOnClickListener(this);
        this.findViewById(R.id.butSave).setOnClickListener(this);

        if (this.isSaveAsVideo) {
            this.saveButton.setText(R.string.save);
            this.titleView.setText(R.string.save_as_video);
        } else {
            this.saveButton.setVisibility(View.GONE);
            this.titleView.setText(R.string.share);
        }

        // Created before initMediaPlayer, whose completion listener removes this handler's pending
        // ticks.
        this.progressHandler = new ProgressHandler(this);

        this.initMediaPlayer();
        BroadcastUtils.registerRemoveAdReceiver(hideAdReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen("保存为视频");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the rest of teardown so any tick that arrives after the player is released
        // returns early.
        this.activityDestroyed = true;
        super.onDestroy();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (cropResultPath != null) {
            // deleteOnExit only marks the cropped image for removal when the VM exits; the file is
            // not deleted now.
            new File(cropResultPath).deleteOnExit();
        }
        BroadcastUtils.unregisterReceiver(hideAdReceiver);

    }

    /**
     * Prepares synchronously from the intent's audio path; on IOException the error is logged and
     * the player is released and dropped, so there is nothing to play.
     */
    private void initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // On completion the controls return, the position shows 0 and pending ticks are
            // removed, ending the progress loop.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                    switchImageButton.setVisibility(View.VISIBLE);
                    currentTimeView.setText(DurationFormatter.formatDuration(0));
                    seekBar.setProgress(0);
                    progressHandler.removeMessages(SHOW_PROGRESS);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Sets the bar's max to the duration in ms, e.g. 95000 for a 1:35 recording,
                    // so seek bar values and player positions share one scale.
                    mediaPlayer = mp;
                    int duration = mp.getDuration();
                    seekBar.setMax(duration);
                    seekBar.setProgress(0);
                    audioTimeView.setText(DurationFormatter.formatDuration(duration));
                    currentTimeView.setText(DurationFormatter.formatDuration(0));
                }
            });
            try {
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                Logger.error("AudioToMVActivity", "initMediaPlayer error ", e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void startPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.start();
        // The first tick comes one second after start, and each tick schedules the next.
        this.progressHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, 1000);
        updatePlayButtons();
    }

    private void updatePlayButtons() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playButton.setVisibility(View.GONE);
            switchImageButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
            switchImageButton.setVisibility(View.VISIBLE);
        }
    }
    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        // Pending ticks are removed so the bar stops moving, and updateProgress then shows the
        // paused position.
        this.progressHandler.removeMessages(SHOW_PROGRESS);
        updatePlayButtons();
        updateProgress();
    }

    private void togglePlayback() {
        // The play button is hidden exactly while playing, so its visibility tells which way to
        // toggle when the image is tapped.
        if (playButton.getVisibility() == View.GONE) {
            pausePlayback();
        } else {
            startPlayback();
        }
        updatePlayButtons();
    }

    private void updateProgress() {
        // Writes the current position in ms to the seek bar and the formatted time label.
        int position = mediaPlayer.getCurrentPosition();
        seekBar.setProgress(position);
        currentTimeView.setText(DurationFormatter.formatDuration(position));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.ibShareFaceBook) {
            share(ShareUtils.SharePlatform.FACEBOOK);
        } else if (v.getId() == R.id.ibShareYoutube) {
            share(ShareUtils.SharePlatform.YOUTUBE);
        } else if (v.getId() == R.id.ibShareInstagram) {
            share(ShareUtils.SharePlatform.INSTAGRAM);
        } else if (v.getId() == R.id.ibShareGooglePlus) {
            share(ShareUtils.SharePlatform.GOOGLE_PLUS);
        } else if (v.getId() == R.id.ibShareOther) {
            share(ShareUtils.SharePlatform.OTHER);
        } else if (v.getId() == R.id.ibPlay) {
            startPlayback();
        } else if (v.getId() == R.id.ivMVImage) {
            togglePlayback();
        } else if (v.getId() == R.id.ibSwitchImage) {
            // 弹出更换图片
            SelectImageDialog customDialog = new SelectImageDialog(AudioToMVActivity.this);
            customDialog.setCanceledOnTouchOutside(true);
            customDialog.setCancelable(true);
            customDialog.setFirstButton(R.string.user_shoot, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera writes the photo to a fixed temp file; its Uri is kept in
                    // takePhotoUri because the result intent may carry no data.
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // 创建文件
                    File f = new File(AudioPaths.getTempDir(ElectronicMusicPadsApp.getAppContext()), "take_photo.jpg");
                    takePhotoUri = Uri.fromFile(f);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,takePhotoUri);
                    // Request codes: 1 for a gallery pick, 2 for the camera, 3 for the crop;
                    // onActivityResult routes on these.
                    startActivityForResult(intentFromCapture, 2);
                }
            });
            customDialog.setSecondButton(R.string.select_photo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                }
            });
            customDialog.show();
        } else if (v.getId() == R.id.butSave) {
            // A video already encoded for the current image and logo setting is not encoded again;
            // only the success toast is shown.
            if (this.savedVideoPath == null) {
                this.saveVideo();
            } else {
                Toast.makeText(this, R.string.save_succeed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output Uri across recreation; onCreate reads it back.
        outState.putParcelable(takePhotoUriKey, takePhotoUri);
        Logger.debug("onSaveInstanceState mTakePhotoUri:" + takePhotoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            // A gallery pick goes straight to cropping with the returned content Uri.
            if (requestCode == 1) {
                Uri uri = data.getData();
                startCrop(uri);
            } else if (requestCode == 2) {
                Uri photoUri = null;
                // When the camera returns no data Uri, the photo is in takePhotoUri, which is used
                // instead; with neither there is nothing to crop.
                if (data == null || data.getData()==null) {
                    Logger.debug("start onActivityResult uri:" + this.takePhotoUri);
                    photoUri = this.takePhotoUri;
                }else {
                    photoUri = data.getData();
                }
                Logger.debug("onActivityResult uri:" + photoUri);
                if (photoUri==null) {
                    return;
                }
                this.startCrop(photoUri);
                // Cleared once handed to the crop so a later result cannot reuse it.
                this.takePhotoUri = null;
            } else if (requestCode == 3){
                // The crop activity returns a file path, not a Uri; the new image invalidates any
                // earlier video and blanks the shown save path.
                cropResultPath = data.getStringExtra("EXTRA_CROP_RESULT");
                Bitmap  bitmap = BitmapFactory.decodeFile(cropResultPath);
                mvImageView.setImageBitmap(bitmap);
                savedVideoPath = null;
                fileNameView.setText("");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Gallery and camera images both end here; the crop result comes back with request code 3.
     */
    public void startCrop(Uri uri){
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(uri);
        startActivityForResult(intent, 3);
    }
    private void showProgressDialog() {
        // One dialog is created on first use and reused; it cannot be cancelled, so the user waits
        // for encoding to finish.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void saveVideo() {
        // A save is a generate pass with no share afterwards.
        this.generateAndShare(false, null);
    }


    /**
     * The worker thread reads and writes savedVideoPath and reads cropResultPath and the checkbox.
     * If a share was requested, the main-thread step calls share again, which now finds
     * savedVideoPath set and shares directly.
     */
    private void generateAndShare(final boolean isShare, final ShareUtils.SharePlatform sharePlatform) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Names the file after the current time in the yyyy-MM-dd-HH-mm-ss pattern with
                // Locale.US, so the digits are ASCII and each encode made after an image change
                // gets a new file.
                if (savedVideoPath == null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
                    String videoFileName = dateFormat.format(new Date()) + ".mp4";
                    savedVideoPath = new File(AudioPaths.getVideosDir(AudioToMVActivity.this), videoFileName).getAbsolutePath();
                }

                Bitmap bitmap;
                String imagePath=null;
                if (cropResultPath != null) {
                    // Without the logo the cropped file is used directly; otherwise a copy with
                    // the logo is made and imagePath points to that copy.
                    if (removeLogoCheck.isChecked()) {
                        imagePath=  cropResultPath;
                    } else {
                        imagePath = BitmapUtils.addLogoToFile(AudioToMVActivity.this, cropResultPath);
                    }
                    bitmap = BitmapFactory.decodeFile(imagePath);
                } else {
                    // With the bundled background, equal input and target densities stop the
                    // decoder from scaling the drawable to the screen, so the video uses the
                    // image's own pixel size.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inDensity = DisplayMetrics.DENSITY_XXHIGH;
                    opts.inTargetDensity = DisplayMetrics.DENSITY_XXHIGH;
                    if (removeLogoCheck.isChecked()) {
                        bitmap = BitmapFactory.decodeResource(ElectronicMusicPadsApp.getAppContext().getResources(), R.drawable.video_bg, opts);
                    } else {
                        // With the logo, the helper writes a new image file and the bitmap is
                        // decoded from it; imagePath lets that file be marked for deletion below.
                        imagePath = BitmapUtils.addLogoToResource(AudioToMVActivity.this, R.drawable.video_bg);
                        bitmap = BitmapFactory.decodeFile(imagePath);
                    }
                }

                AudioToVideoEncoder audioToVideo = new AudioToVideoEncoder(audioPath,bitmap, savedVideoPath);
                try {
                    audioToVideo.encode();
                } catch (Exception e) {
                    // A failed encode clears the path, which the main-thread step reads as
                    // failure: the failure toast is shown and no share follows.
                    savedVideoPath = null;
                    Logger.error(" audioToVideo.execute error", e);
                }
                if (imagePath!=null) {
                    // imagePath may be the crop result itself when no logo was added, so this also marks
                    // the cropped image for deletion at exit.
                    new File(imagePath).deleteOnExit();
                }

                // UI work returns to the main thread; savedVideoPath decides success, and sharing
                // runs only when it was requested and the encode produced a path.
                ElectronicMusicPadsApp.postToMainThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        if (savedVideoPath != null) {
                            Toast.makeText(AudioToMVActivity.this, R.string.save_succeed, Toast.LENGTH_SHORT).show();
                            fileNameView.setVisibility(View.VISIBLE);
                            fileNameView.setText(getString(R.string.save_to) + "\n" + savedVideoPath);
                        } else {
                            Toast.makeText(AudioToMVActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                        if (isShare && savedVideoPath != null) {
                            share(sharePlatform);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The first share encodes and then shares from the completion step; later shares reuse the
     * cached video.
     */
    private void share(ShareUtils.SharePlatform sharePlatform) {
        if (this.savedVideoPath == null) {
            this.generateAndShare(true, sharePlatform);
        } else {
            AnalyticsTracker.getInstance().trackEvent("点击","分享视频","");
            ShareUtils.shareToPlatform(AudioToMVActivity.this, sharePlatform, savedVideoPath);
        }
    }

    /**
     * On the remove-ad broadcast, hides both the banner container and the separate ad view;
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver hideAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BroadcastUtils.removeAdAction)) {
                adContainer.setVisibility(View.GONE);
                View adView = findViewById(R.id.ad);
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
            }

        }
    };



}
