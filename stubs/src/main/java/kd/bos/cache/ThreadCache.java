// Stand-in for the platform class: values cached for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<?> supplier) {
        Map<String, Object> values = VALUES.get();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }
}
