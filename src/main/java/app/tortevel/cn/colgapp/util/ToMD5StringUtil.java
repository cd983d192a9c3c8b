/*
 * Derives a disk-cache key from a URL: its MD5, or a hash code if MD5 is unavailable.
 */
package app.tortevel.cn.colgapp.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ToMD5StringUtil {

    /**
     * 磁盘缓存的key：url的MD5（32位小写十六进制）
     */
    public static String hashKeyForDisk(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Signum 1 keeps the digest non-negative, and %032x restores leading zeros; e.g. a
            // digest starting with a zero byte prints 30 digits, padded to 32.
            return String.format("%032x", new BigInteger(1, digest.digest(url.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            // The decimal String.hashCode can be negative, so this key may start with '-'.
            return String.valueOf(url.hashCode());
        }
    }
}
