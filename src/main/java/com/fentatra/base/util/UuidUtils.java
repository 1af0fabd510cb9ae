package com.fentatra.base.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UuidUtils {
    private UuidUtils() {
    }

    /**
     * The 16 bytes of the UUID: most significant long first, each big-endian.
     */
    public static byte[] fromUUID(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
