/*
 * Declares two generation calls over id sets, each returning a boolean.
 */
package kd.fi.ai.service;

import java.util.Set;

/**
 * 由XLA数据生成总账凭证
 */
public interface IBuildVoucherService {

    boolean generateVoucher(Set<Long> eventIds);

    boolean generateMergeVoucher(Set<Long> xlaIds);
}
