/*
 * Shows one saved audio file in a dialog that plays it with a seek bar and offers ringtone, share,
 * save-as-video and delete actions. The constructor builds the views and an AudioPlayerImpl in
 * setupViews. A status listener swaps the play/pause icon and shows the remaining time, and a
 * progress listener moves the seek bar on a 0..1000 scale; releasing the seek bar seeks the player
 * by the same fraction. When sourceType is 2 the track starts as soon as the player reports it is
 * prepared; otherwise it waits for the play button. onStop detaches the progress listener and
 * releases the player, and the ringtone and delete actions report back through Callback.
 */
package com.alrovik.karthusorianna.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.activitys.AudioToMVActivity;
import com.alrovik.karthusorianna.audio.player.AudioPlayer;
import com.alrovik.karthusorianna.audio.player.model.PlayerStatus;
import com.alrovik.karthusorianna.audio.player.impl.AudioPlayerImpl;
import com.alrovik.karthusorianna.sharing.DurationFormatter;
import com.alrovik.karthusorianna.sharing.StoreUtils;
import com.lordavia.common.util.analytics.AnalyticsTracker;

import java.io.File;

/**
 * The dialog is the click listener for all of its own buttons, and onClick dispatches by view id.
 */
public class AudioDetailDialog extends Dialog implements View.OnClickListener {
    private TextView saveSucceedView;
    private TextView fileNameView;
    private TextView audioTimeView;
    private TextView currentTimeView;

    private ImageButton playButton;
    private Button setRingingButton;
    private Button shareButton;
    private Button deleteButton;

    /**
     * Chooses how the dialog opens: 2 hides the saved banner and autoplays once prepared, and any
     * other value shows the banner and waits for a tap.
     */
    private int sourceType = 1;
    /**
     * May be null; every use in onClick is guarded.
     */
    private Callback callback;
    private String filePath;
    /**
     * Created in setupViews and released in onStop, so it lives exactly as long as the dialog's
     * views.
     */
    private AudioPlayer player;
    private SeekBar progressBar;
    /**
     * Cached by the first progress callback; stays -1 until playback reports progress.
     */
    private int duration = -1;

    /**
     * Views and the player are built here, so the data source is set when the dialog is
     * constructed, before it is shown.
     */
    public AudioDetailDialog(Context context, int themeResId, int sourceType, String filePath, Callback callback) {
        super(context, themeResId);
        this.sourceType = sourceType;
        this.filePath = filePath;
        this.callback = callback;
        setupViews();
    }

    /**
     * Same as the main constructor, using the default_dialog theme.
     */
    public AudioDetailDialog(Context context, int sourceType, String filePath, Callback callback) {
        this(context, R.style.default_dialog, sourceType, filePath, callback);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The progress listener is removed before release so the dialog's views stop receiving
        // position updates.
        player.setProgressListener(null);
        player.release();
    }

    /**
     * Lets the opener react to actions that reach outside the dialog: onRingtoneSet runs after
     * setAsRingtone returns, and onDelete runs after dismissal with the path the dialog was given.
     */
    public interface Callback {
        void onRingtoneSet();

        void onDelete(String filePath);
    }

    private void setupViews() {
        setContentView(R.layout.dialog_audio_detail_layout);
        saveSucceedView = (TextView) findViewById(R.id.tvSaveSucceed);
        fileNameView = (TextView) findViewById(R.id.tvFileName);
        audioTimeView = (TextView) findViewById(R.id.tvAudioTime);
        currentTimeView = (TextView) findViewById(R.id.tvCurrentTime);

        playButton = (ImageButton) findViewById(R.id.ibPlay);
        setRingingButton = (Button) findViewById(R.id.butSetPhoneRinging);
        shareButton = (Button) findViewById(R.id.butShare);
        deleteButton = (Button) findViewById(R.id.btnDelete);
        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        // Only the release of the thumb acts; dragging alone does not seek.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek bar runs 0..1000, so progress is a per-mille fraction; for a 90000 ms
                // track at progress 250 this seeks to 22500 ms. The multiply runs in long
                // arithmetic, so long tracks do not overflow.
                int seek = (int) ((long) player.getDuration() * seekBar.getProgress() / 1000L);
                player.seekTo(seek);
            }
        });
        playButton.setOnClickListener(this);
        setRingingButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        findViewById(R.id.butSaveAsVideo).setOnClickListener(this);

        // Below API 18 the save-as-video button is hidden, and sharing on those versions uses a
        // plain send intent instead of AudioToMVActivity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            findViewById(R.id.butSaveAsVideo).setVisibility(View.GONE);
        }

        player = new AudioPlayerImpl();
        player.setPlayStatusListener(new AudioPlayer.PlayStatusListener() {

            @Override
            public void onStatusChanged(PlayerStatus status) {
                Log.d("AudioDetailDialog", "status.getStatus():" + status.getStatus());
                // The icon shows pause only while playing; every other status shows play.
                if (status.getStatus() == PlayerStatus.STATUS_PLAYING) {
                    playButton.setImageResource(android.R.drawable.ic_media_pause);
                    Log.d("AudioDetailDialog", "R.mipmap.pause:" + status.getStatus());
                } else {
                    Log.d("AudioDetailDialog", "R.mipmap.pause:" + status.getStatus());
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }

                // Once prepared, the full length is shown as negative remaining time, and a source
                // type of 2 starts playback without a tap.
                if (status.getStatus() == PlayerStatus.STATUS_PREPARED) {
                    audioTimeView.setText("-" + DurationFormatter.formatDuration(player.getDuration()));
                    if (sourceType == 2) {
                        player.play();
                    }
                }

                // At the end the bar is pinned to full and the current time shows the length
                // cached by the progress listener, since no final progress tick is relied on.
                if (status.getStatus() == PlayerStatus.STATUS_END) {
                    Log.d("AudioDetailDialog", "STATUS_END");
                    progressBar.setProgress(1000);
                    currentTimeView.setText(DurationFormatter.formatDuration(duration));
                    audioTimeView.setText("-00:00");
                }
            }
        });
        player.setProgressListener(new AudioPlayer.ProgressListener() {

            @Override
            public void onProgress(int currentPlayPosition) {
                // Caches the length on the first tick, so later ticks reuse it instead of asking
                // the player.
                if (duration == -1) {
                    duration = player.getDuration();
                }

                Log.d("AudioDetailDialog", "currentPlayPosition:" + currentPlayPosition);
                // Scales position to per mille in float arithmetic: 22500 of 90000 ms gives 0.25 *
                // 1000 = 250, the same scale onStopTrackingTouch reads back.
                progressBar.setProgress((int) (currentPlayPosition / (duration * 1.0f) * 1000));
                currentTimeView.setText(DurationFormatter.formatDuration(currentPlayPosition));
                // Remaining time is length minus position: 90000 - 22500 = 67500 ms, shown with a
                // leading minus.
                audioTimeView.setText("-" + DurationFormatter.formatDuration(duration - currentPlayPosition));
            }
        });
        // Both listeners are attached before the data source is set, so status changes that follow
        // from loading reach them.
        player.setDataSource(filePath);

        // Both branches show the full path; only the saved banner's visibility differs.
        if (sourceType == 2) {
            saveSucceedView.setVisibility(View.GONE);
            fileNameView.setText(filePath);
        } else {
            saveSucceedView.setVisibility(View.VISIBLE);
            fileNameView.setText(filePath);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibPlay) {
            // The icon is set here right away as well as by the status listener.
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            } else {
                player.play();
                playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        } else if (v.getId() == R.id.butSetPhoneRinging) {
            // Records an analytics event before the ringtone is written.
            AnalyticsTracker.getInstance().trackEvent("点击", "音频详情-设置为铃声", "");
            setAsRingtone(filePath);
            if (callback != null) {
                callback.onRingtoneSet();
            }
            // Dismissing runs onStop, which releases the player after the ringtone has been set
            // and the callback has run.
            dismiss();
        } else if (v.getId() == R.id.butSaveAsVideo) {
            // Playback is paused so it does not continue behind AudioToMVActivity.
            if (player.isPlaying()) {
                player.pause();
                playButton.setImageResource(android.R.drawable.ic_media_play);
            }
            Intent intent = new Intent(getContext(), AudioToMVActivity.class);
            // The same activity serves save and share; this flag tells it which one, true here for
            // saving.
            intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO", true);
            intent.putExtra("EXTRA_AUDIO_PATH", filePath);
            getContext().startActivity(intent);
        } else if (v.getId() == R.id.butShare) {
            // On API 18 and above, sharing goes through AudioToMVActivity with the save flag
            // false; below that, a chooser sends the raw file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (player.isPlaying()) {
                    player.pause();
                    playButton.setImageResource(android.R.drawable.ic_media_play);
                }

                Intent intent = new Intent(getContext(), AudioToMVActivity.class);
                intent.putExtra("EXTRA_IS_SAVE_AS_VIDEO", false);
                intent.putExtra("EXTRA_AUDIO_PATH", filePath);
                getContext().startActivity(intent);
            } else {
                AnalyticsTracker.getInstance().trackEvent("点击", "音频详情-分享", "");
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                File file = new File(filePath);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.share_content, StoreUtils.getStoreUrl(getContext())));

                // NEW_TASK lets the chooser start even when the dialog's context is not an
                // activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(Intent.createChooser(intent, file.getName()));
            }
        } else if (v.getId() == R.id.btnDelete) {
            // Dismissal comes first, so the player has been released by the time onDelete receives
            // the path.
            AnalyticsTracker.getInstance().trackEvent("点击", "音频详情-删除", "");
            dismiss();
            if (callback != null) {
                callback.onDelete(filePath);
            }
        }
    }

    /**
     * Registers the file in MediaStore as a ringtone and makes it the default phone ringtone. Only
     * paths ending in .m4a, .wav or .mp3 are handled; any other path returns with no change and no
     * toast. The stored duration is read from this dialog's player.
     */
    public void setAsRingtone(String filePath) {
        File targetFile = new File(filePath);
        String mimeType = "";
        String suffix = "";
        // The matched suffix is kept so it can be cut off the title below.
        if (filePath.endsWith(".m4a")) {
            mimeType = "audio/mp4a-latm";
            suffix = ".m4a";
        } else if (filePath.endsWith(".wav")) {
            mimeType = "audio/wav";
            suffix = ".wav";
        } else if (filePath.endsWith(".mp3")) {
            mimeType = "audio/mp3";
            suffix = ".mp3";
        } else {
            return;
        }

        // The app name is stored as the artist.
        String artist = getContext().getResources().getText(R.string.app_name) + "";
        // Title runs from after the last separator up to the extension at the end;
        // e.g. "/a/song.mp3" gives "song".
        String title = filePath.substring(filePath.lastIndexOf(File.separator) + 1,
                filePath.lastIndexOf(suffix));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, targetFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.SIZE, Long.valueOf(targetFile.length()));
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DURATION, player.getDuration());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content URI is chosen by MediaStore from the file path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(targetFile.getAbsolutePath());

        // Any row already registered for this path is deleted first, so the insert does not leave
        // two entries for the same file.
        getContext().getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{targetFile.getAbsolutePath()});
        // The URI of the newly inserted row becomes the default ringtone.
        Uri uri = getContext().getContentResolver().insert(contentUri, values);
        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(getContext(), R.string.set_phone_ringing_succeed, Toast.LENGTH_SHORT).show();
    }
}
