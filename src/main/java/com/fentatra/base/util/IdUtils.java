package com.fentatra.base.util;

import java.security.SecureRandom;
import java.util.UUID;

public class IdUtils {
    private static final SecureRandom random = new SecureRandom();

    private IdUtils() {
    }

    /**
     * "&lt;prefix&gt;-" followed by 8 random lowercase hex digits, e.g. "vb-3fa9c01b".
     */
    public static String generateLocallyUniqueId(String prefix) {
        return prefix + "-" + StringUtils.intToHex(random.nextInt());
    }

    /**
     * The prefix followed by the 32 lowercase hex digits of a random UUID, e.g.
     * "ba0f3e...". Usable as a file name.
     */
    public static String generateGloballyUniqueId(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }
}
