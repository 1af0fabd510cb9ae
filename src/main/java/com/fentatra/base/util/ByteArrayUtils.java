package com.fentatra.base.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ByteArrayUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ByteArrayUtils() {
    }

    /**
     * Lowercase hex, two characters per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Inverse of {@link #toHex(byte[])}; upper case digits are accepted too. A string of odd length
     * or with a non-hex character throws IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The 4 bytes of the value, most significant first (big-endian).
     */
    public static byte[] fromInt(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Consecutive chunks of chunkSize bytes; only the last one may be shorter. 12 MiB split by 5 MiB
     * gives 5, 5 and 2 MiB. An empty array gives an empty list.
     */
    public static List<byte[]> split(byte[] bytes, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        for (int start = 0; start < bytes.length; start += chunkSize) {
            chunks.add(Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + chunkSize)));
        }
        return chunks;
    }
}
