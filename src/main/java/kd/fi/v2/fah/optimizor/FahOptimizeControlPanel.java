package kd.fi.v2.fah.optimizor;

import kd.bos.util.ConfigurationUtil;

/**
 * The tuning switches of voucher and event building, read from the configuration (system
 * properties "fah.optimize.*") with their defaults.
 */
public class FahOptimizeControlPanel {

    private static boolean getBoolean(String key, boolean defaultValue) {
        String value = ConfigurationUtil.getString("fah.optimize." + key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static int getInt(String key, int defaultValue) {
        return ConfigurationUtil.getInteger("fah.optimize." + key, defaultValue);
    }

    /** Whether the variables of a formula are cached by its text. */
    public static boolean getCacheExtractVariables() {
        return getBoolean("cacheExtractVariables", true);
    }

    /** Whether a parsed formula is cached by its text. */
    public static boolean getCacheParseFormula() {
        return getBoolean("cacheParseFormula", true);
    }

    /** The most rows a join of parallel computed entries may give. */
    public static int getParallelEntryJoinResultMaxSize() {
        return getInt("parallelEntryJoinResultMaxSize", 500000);
    }

    /** The entity whose code rule numbers GL vouchers. */
    public static String getCodeRuleEntity() {
        String value = ConfigurationUtil.getString("fah.optimize.codeRuleEntity");
        return value == null ? "gl_voucher" : value;
    }

    /** From this many entries on, a bill's entries are processed as a big entry. */
    public static int getBigEntrySize() {
        return getInt("bigEntrySize", 10000);
    }

    /** The most vouchers pushed to the general ledger in one batch. */
    public static int putVoucherMaxSizeData() {
        return getInt("putVoucherMaxSize", 1000);
    }

    /** The most entries saved to the database in one batch before the vouchers are pushed. */
    public static int preSaveDBEntrySize() {
        return getInt("preSaveDBEntrySize", 10000);
    }
}
