/* Stand-in for the maker's util library (see README): only what the program calls. */
package de.seldelia.util;

public final class ByteUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private ByteUtil() {
    }

    /** Two lowercase hex digits per byte, no separators; null gives null. */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }
}
