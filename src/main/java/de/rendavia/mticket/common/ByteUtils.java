package de.rendavia.mticket.common;

/**
 * Conversion between byte arrays and hex strings.
 */
public class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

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
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(result);
    }
}
