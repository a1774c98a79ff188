// Stand-in for the platform class: the resource texts; one language, each text returned as given.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
