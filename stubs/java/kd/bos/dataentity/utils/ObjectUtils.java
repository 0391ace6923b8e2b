package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: null and emptiness checks.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return value == null || "".equals(value)
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }
}
