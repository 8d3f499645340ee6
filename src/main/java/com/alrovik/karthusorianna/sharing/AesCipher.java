/*
 * Decrypts hex-encoded text with AES. decryptString turns the key string into bytes with the
 * platform default charset and parses the hex into raw bytes. It then runs a default-mode AES
 * decryption and decodes the result with the default charset again.
 */
package com.alrovik.karthusorianna.sharing;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides a decrypt function via "AES".
 */
public class AesCipher {

    private static byte[] decryptBytes(byte[] key, byte[] encrypted)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
                   InvalidKeyException, IllegalBlockSizeException,
                   BadPaddingException {
        // The key bytes must be 16, 24 or 32 long for AES, otherwise init throws
        // InvalidKeyException.
        SecretKeySpec sksSpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sksSpec);
        return cipher.doFinal(encrypted);
    }

    /**
     * Decrypts hex-encoded data with the given key string.
     */
    public static String decryptString(String key, String hexData)
            throws InvalidKeyException, NoSuchAlgorithmException,
                   NoSuchPaddingException, IllegalBlockSizeException,
                   BadPaddingException {
        byte[] decrypt = decryptBytes(key.getBytes(), hexToBytes(hexData));
        if (decrypt == null) {
            return null;
        }
        return new String(decrypt);
    }

    private static byte[] hexToBytes(String str) {
        // Each pair of hex digits yields one byte, and an odd trailing character is ignored.
        // Example: "0aff" gives {10, -1}, since valueOf("ff", 16) is 255 and byteValue wraps it to
        // -1. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer
                    .valueOf(str.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

}
