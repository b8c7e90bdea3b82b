/*
 * Hashes text with SHA-256 and renders the 32-byte digest as a 64-character lower-case hex string.
 */
package cn.hw.ics.locsdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests.
 */
public class CryptoUtil {

    /**
     * The SHA-256 of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String SHA256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // For a Byte argument, %x prints the unsigned value, so -1 becomes "ff", and the
                // 02 width pads small values, so 10 becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
