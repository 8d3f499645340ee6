/*
 * Callback-based contract for a single-file player. Status changes arrive as PlayerStatus objects,
 * and position updates arrive in milliseconds while playing.
 */
package com.alrovik.karthusorianna.audio.player;

import com.alrovik.karthusorianna.audio.player.model.PlayerStatus;

/**
 * 音频播放器
 */
public interface AudioPlayer {

    /**
     * Gets a new PlayerStatus for each state change, such as prepared, playing, paused or ended.
     */
    interface PlayStatusListener {
        void onStatusChanged(PlayerStatus status);
    }

    /**
     * 播放中定时回调当前播放位置（毫秒）
     */
    interface ProgressListener {
        void onProgress(int currentPlayPosition);
    }

    void setPlayStatusListener(PlayStatusListener listener);

    void setProgressListener(ProgressListener listener);

    /**
     * 设置文件并准备，准备好后通知 STATUS_PREPARED
     */
    void setDataSource(String filePath);

    void play();

    void pause();

    boolean isPlaying();

    void seekTo(int milliseconds);

    /**
     * 总时长（毫秒），未准备好时为0
     */
    int getDuration();

    void release();
}
