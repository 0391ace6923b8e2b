package kd.bos.util;

import java.util.Collection;

/**
 * Host stand-in: emptiness of a collection.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
