package kd.fi.v2.fah.voucherprocess.service;

/**
 * A Boolean result is true when data was merged and false when no merge was needed.
 */
public interface IVoucherDataMergeService {

    /**
     * 合并
     *
     * @return true 已合并,false 无需合并
     */
    Boolean doMerge();

}
