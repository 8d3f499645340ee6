/*
 * Immutable wrapper for one player state code, created anew for each notification.
 */
package com.alrovik.karthusorianna.audio.player.model;

/**
 * 播放器状态
 */
public class PlayerStatus {
    /**
     * Codes start at 2; AudioPlayerImpl sends these four.
     */
    public static final int STATUS_PREPARED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_END = 5;

    private final int status;

    public PlayerStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
