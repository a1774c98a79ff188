/*
 * Converts objects to and from JSON by delegating to the platform's SerializationUtils, with the
 * caller giving the target class when reading.
 */
package kd.fi.v2.fah.utils;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * JSON 序列化
 */
public class FahSerializeHelper {

    public static String toJsonString(Object value) {
        return SerializationUtils.toJsonString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return SerializationUtils.fromJsonString(json, type);
    }
}
