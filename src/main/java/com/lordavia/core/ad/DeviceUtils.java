/*
 * Turns the device's ANDROID_ID into its MD5 digest, written as 32 uppercase hex digits.
 */
package com.lordavia.core.ad;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 广告测试设备id：ANDROID_ID 的 MD5（大写十六进制）
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getTestDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // A null id is hashed as the text null, and getBytes uses the platform's default
            // charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The 0xff mask keeps each byte in 0..255, so every byte prints as exactly two
                // digits; a byte of -1 gives FF, not a signed value.
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
