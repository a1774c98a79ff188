// Stand-in for the platform class: configuration values, read from the system properties.
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }

    public static Integer getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
