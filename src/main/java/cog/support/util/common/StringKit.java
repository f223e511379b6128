package cog.support.util.common;

import java.util.UUID;

/**
 * String helpers shared by the services.
 */
public class StringKit {

    /** 是否为空: true for null or "" */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** 获得一个新的唯一ID */
    public static String getUUId() {
        return UUID.randomUUID().toString();
    }
}
