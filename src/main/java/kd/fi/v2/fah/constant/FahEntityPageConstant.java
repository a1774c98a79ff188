package kd.fi.v2.fah.constant;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared lookups of the pages and builders.
 */
public class FahEntityPageConstant {

    /**
     * Texts loaded once per language: the language to the texts by key.
     */
    public static final Map<String, Map<String, String>> KD_MULTI_LANG_CACHE = new ConcurrentHashMap<>();
}
