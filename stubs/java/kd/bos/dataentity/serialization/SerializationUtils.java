package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Host stand-in: reads JSON text into an object of the given class.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
