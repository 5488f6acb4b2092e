package de.rendavia.mticket.common;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains some useful hash methods and functions
 */
public class HashAlgorithms {

    private static final String TAG = HashAlgorithms.class.getSimpleName();

    private HashAlgorithms() {
    }

    /**
     * Creates a hmac hash of the given value using the SHA1 algorithm
     *
     * @param value The value to be hashed
     * @param key   The key for the hashing algorithm
     * @return The HMAC hash of <code>value</code> using <code>key</code>, or an empty string, if
     * an error occurred.
     */
    public static String getHmacSha1(String value, String key) {
        // Stays empty when any step fails, so callers get "" instead of an exception.
        String hexString = "";

        try {
            // Key and value are encoded with the platform default charset, so non-ASCII input
            // hashes the same only where that default matches.
            byte[] keyBytes = key.getBytes();
            SecretKeySpec secrectKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secrectKey);

            byte[] text = value.getBytes();
            // HMAC-SHA1 yields 20 bytes, which is a 40-character lowercase hex string.
            hexString = ConvertUtils.convertByteArrayToHexString(mac.doFinal(text));
        } catch (IllegalArgumentException e) {
            LogCat.e(TAG, "IllegalArgumentException in getHmacSha1(): " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "NoSuchAlgorithmException in getHmacSha1(): " + e.getMessage());
        } catch (InvalidKeyException e) {
            LogCat.e(TAG, "InvalidKeyException in getHmacSha1(): " + e.getMessage());
        } catch (IllegalStateException e) {
            LogCat.e(TAG, "IllegalStateException in getHmacSha1(): " + e.getMessage());
        }

        return hexString;
    }

    /**
     * Creates a hash of the given value using the SHA-1 algorithm
     *
     * @param value The value to be hashed
     * @return The hash of <code>value</code> , or an empty string, if
     * an error occurred.
     */
    public static String getSha1(String value) {
        String hexString = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Uses the same platform default charset as getHmacSha1.
            md.update(value.getBytes());

            byte[] digest = md.digest();
            // SHA-1 gives 20 bytes, which is 40 lowercase hex characters.
            hexString = ConvertUtils.convertByteArrayToHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            LogCat.e(TAG, "NoSuchAlgorithmException in getSha1(): " + e.getMessage());
        }

        return hexString;
    }
}
