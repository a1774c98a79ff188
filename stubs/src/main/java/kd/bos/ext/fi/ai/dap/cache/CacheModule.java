// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.cache.CacheModule.
package kd.bos.ext.fi.ai.dap.cache;

/**
 * The modules that keep entries in the distributed cache.
 */
public enum CacheModule {
    GenerateVoucherTaskProcess, PreviewVoucher
}
