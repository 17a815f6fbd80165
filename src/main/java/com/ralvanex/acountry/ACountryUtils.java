/*
 * Computes MD5 hex digests of strings.
 */
package com.ralvanex.acountry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ACountryUtils {
    /**
     * Returns 32 lowercase hex digits, or null if the platform has no MD5; a null input throws.
     * The string is encoded with the platform default charset.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] bytes = digest.digest();
            int len = bytes.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Emits the high then low nibble of each byte, so 0xAB becomes "ab" and 0x05 keeps
                // its leading "0".
                sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            Logger.error("[NetworkAdapter] MD5 calculation: " + ex);
        }
        return null;
    }

}
