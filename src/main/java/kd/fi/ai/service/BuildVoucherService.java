package kd.fi.ai.service;

import java.util.Set;

/**
 * Builds vouchers for bills; every method returns null or the first message of the run.
 */
public interface BuildVoucherService {

    String buildVoucher(String entityKey, Set<Long> billids, String paramJson, String schemeStr);

    String onTimeBuildVoucher(String entityKey, String onTimeOperateKey, Set<Long> billids, String params);

    String iepBuildVoucher(String entityKey, Set<Long> billids);

    String eventBuildVoucher(String entityKey, Set<Long> billids, String paramJson, Long eventClass);

    String mergeGLVouchers(String mergeCode, String billEntityKey);

    String getVoucherEntity(Long voucherid);

    String getPreviewVoucherEntity(Long orgId, Long booktypeId);
}
