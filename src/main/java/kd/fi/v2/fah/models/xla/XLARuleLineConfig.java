/*
 * Immutable settings of one rule line: its sequence, the event line rule it matches, its debit or
 * credit side, and the amount-reversal and merge flags. Only the list of column handles is
 * mutable; it is filled through its getter.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 核算规则行：由一种事件行生成一条分录，借贷方向、金额是否反向、是否参与合并，及分录字段的取值
 */
public class XLARuleLineConfig implements Serializable {

    /**
     * Sequence number as given; this class checks neither uniqueness nor order.
     */
    private final int seq;
    private final Long eventLineId;
    private final String dc;
    /**
     * Both flags are boxed and may be null, so callers that unbox them must handle that case.
     */
    private final Boolean amountReverse;
    private final Boolean isNeedMerge;
    private final List<XLAFieldHandle> fieldHandle = new ArrayList<>();

    public XLARuleLineConfig(int seq, Long eventLineId, String dc, Boolean amountReverse, Boolean isNeedMerge) {
        this.seq = seq;
        this.eventLineId = eventLineId;
        this.dc = dc;
        this.amountReverse = amountReverse;
        this.isNeedMerge = isNeedMerge;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * 事件行生成规则的id（事件行的 fsrclineruleid）
     */
    public Long getEventLineId() {
        return eventLineId;
    }

    /**
     * DR 为借方，其他为贷方
     */
    public String getDc() {
        return dc;
    }

    public Boolean getAmountReverse() {
        return amountReverse;
    }

    public Boolean getIsNeedMerge() {
        return isNeedMerge;
    }

    public List<XLAFieldHandle> getFieldHandle() {
        return fieldHandle;
    }
}
