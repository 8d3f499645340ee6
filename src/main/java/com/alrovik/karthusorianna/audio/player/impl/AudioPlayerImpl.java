/*
 * Plays one local file through a MediaPlayer that setDataSource prepares synchronously. The
 * prepared flag gates play, pause, seekTo and getDuration, and it stays false after release, which
 * also nulls the player. A self-reposting runnable on a main-looper Handler reports the position
 * while playing. play starts it, and pause, completion and release stop it.
 */
package com.alrovik.karthusorianna.audio.player.impl;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alrovik.karthusorianna.audio.player.AudioPlayer;
import com.alrovik.karthusorianna.audio.player.model.PlayerStatus;

import java.io.IOException;

/**
 * 基于 MediaPlayer 的播放器；在主线程使用，回调也都在主线程
 */
public class AudioPlayerImpl implements AudioPlayer {
    /**
     * 播放进度回调间隔（毫秒）
     */
    private static final int PROGRESS_INTERVAL = 100;

    private MediaPlayer mediaPlayer = new MediaPlayer();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean prepared = false;
    private PlayStatusListener statusListener;
    private ProgressListener progressListener;

    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // The loop ends by not reposting once playback stops, so a tick posted just before a
            // pause does nothing.
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            if (progressListener != null) {
                progressListener.onProgress(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public AudioPlayerImpl() {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Stops the loop here too, since a tick may have been posted just before playback
                // ended.
                handler.removeCallbacks(progressTask);
                notifyStatus(PlayerStatus.STATUS_END);
            }
        });
    }

    @Override
    public void setPlayStatusListener(PlayStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void setDataSource(String filePath) {
        try {
            // 本地文件，同步准备
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            prepared = true;
            notifyStatus(PlayerStatus.STATUS_PREPARED);
        } catch (IOException | RuntimeException e) {
            // On failure this call neither sets prepared nor sends a status, so on a fresh player,
            // play, pause and seekTo silently do nothing.
            Log.w("AudioPlayerImpl", "prepare failed: " + filePath, e);
        }
    }

    @Override
    public void play() {
        if (!prepared || mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.start();
        notifyStatus(PlayerStatus.STATUS_PLAYING);
        // Removing first keeps a single progress loop, even when play is called again after a
        // pause before an old tick ran.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    @Override
    public void pause() {
        if (!prepared || !mediaPlayer.isPlaying()) {
            return;
        }
        mediaPlayer.pause();
        handler.removeCallbacks(progressTask);
        notifyStatus(PlayerStatus.STATUS_PAUSED);
    }

    @Override
    public boolean isPlaying() {
        // Checking prepared first also avoids touching the player after release, when it is null.
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public void seekTo(int milliseconds) {
        if (prepared) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void notifyStatus(int status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(new PlayerStatus(status));
        }
    }
}
