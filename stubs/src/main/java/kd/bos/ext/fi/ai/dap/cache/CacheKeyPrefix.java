// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix
package kd.bos.ext.fi.ai.dap.cache;

/**
 * The groups of keys of the local cache.
 */
public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION,
    GENERATE_VOUCHER_INFO
}
