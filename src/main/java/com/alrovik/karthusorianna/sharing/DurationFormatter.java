/*
 * Turns a millisecond duration into a zero-padded clock string, mm:ss below one hour and hh:mm:ss
 * from one hour up, dropping any leftover milliseconds.
 */
package com.alrovik.karthusorianna.sharing;

/**
 * 格式化时长
 */
public class DurationFormatter {

    public static String formatDuration(long milliseconds) {
        Long seconds = milliseconds / 1000;
        String result = null;
        if (seconds < 60) {
            result = seconds < 10 ? "00:0" + seconds.intValue() : "00:" + seconds.intValue();
        } else if (seconds < 60 * 60) {
            int min = (int) (seconds / 60);
            int sec = (int) (seconds % 60);
            result = min < 10 ? "0" + min : "" + min;
            result += ":" + (sec < 10 ? "0" + sec : "" + sec);
        } else {
            // Example: 3725000 ms is 3725 s, giving h=1, min=125/60=2 and sec=5, so "01:02:05".
            // Hours are not capped, so 100 hours prints "100:00:00".
            int h = (int) (seconds / 3600);
            int min = (int) (seconds % 3600 / 60);
            int sec = (int) (seconds % 60);
            result = h < 10 ? "0" + h : "" + h;
            result += ":" + (min < 10 ? "0" + min : "" + min);
            result += ":" + (sec < 10 ? "0" + sec : "" + sec);
        }
        return result;
    }

}
