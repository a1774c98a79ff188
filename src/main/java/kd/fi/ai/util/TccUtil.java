package kd.fi.ai.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether the write-back to the bills runs as a distributed transaction.
 */
public class TccUtil {

    /**
     * The setting "fi.ai.dtx.enable" is "true"; off by default.
     */
    public static boolean isDtxEnable() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.ai.dtx.enable"));
    }
}
