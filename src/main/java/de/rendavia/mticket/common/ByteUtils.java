package de.rendavia.mticket.common;

import java.util.Locale;

/**
 * Conversion between byte arrays and hex strings.
 */
public class ByteUtils {
    private ByteUtils() {
    }

    /**
     * Two hex digits per byte, e.g. "A77A" gives {0xA7, 0x7A}.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * Upper case hex digits, two per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        return ConvertUtils.convertByteArrayToHexString(bytes).toUpperCase(Locale.ROOT);
    }
}
