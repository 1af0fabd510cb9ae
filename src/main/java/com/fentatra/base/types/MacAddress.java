package com.fentatra.base.types;

import com.fentatra.base.exception.FentatraException;

import java.util.Arrays;

/**
 * A 6-byte hardware address. Read from twelve hex digits in pairs that may be separated by "-" or
 * ":" in either case, e.g. "00-15-5D-01-02-03" or "00:15:5d:01:02:03"; written in the first form.
 * Equal when the bytes are.
 */
public final class MacAddress {
    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @throws FentatraException when the text is not in the form above.
     */
    public static MacAddress of(String macAddress) {
        String hex = macAddress == null ? "" : macAddress.replaceAll("[-:]", "");
        if (!hex.matches("[0-9a-fA-F]{12}")) {
            throw new FentatraException("Invalid MAC address: " + macAddress);
        }
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new MacAddress(bytes);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
