// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    GENERATE_VOUCHER_INFO, ACCOUNT_BOOK_VERSION
}
