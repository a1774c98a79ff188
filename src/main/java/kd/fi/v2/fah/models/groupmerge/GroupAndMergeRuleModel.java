/*
 * Holds a merge rule's id and zero-amount flag, plus a bit set and a set of parameter names. The
 * bits and names start empty and are filled through the live objects the getters return; the group
 * keys then read them.
 */
package kd.fi.v2.fah.models.groupmerge;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

/**
 * 凭证分组合并规则。id 为 0 的空规则不合并：每条XLA、每条分录各自成为一张凭证、一条分录。
 * 重算位：4 汇率，5 单价，6 按借方净额合并；参数为合并时重算的头字段（creator、attachment、bookeddate、bizdate）
 */
public class GroupAndMergeRuleModel implements Serializable {

    private final Long id;
    private final Boolean isClearZeroAmount;
    /**
     * Of these bits, the shown code reads only bit 6, in the entry group key.
     */
    private final BitSet groupDimensionAndReCalField = new BitSet();
    /**
     * Names here decide which dates the voucher group key leaves out.
     */
    private final Set<String> param = new HashSet<>();

    public GroupAndMergeRuleModel(Long id, Boolean isClearZeroAmount) {
        this.id = id;
        this.isClearZeroAmount = isClearZeroAmount;
    }

    public Long getId() {
        return id;
    }

    public Set<String> getParam() {
        return param;
    }

    public Boolean getIsClearZeroAmount() {
        return isClearZeroAmount;
    }

    public BitSet getGroupDimensionAndReCalField() {
        return groupDimensionAndReCalField;
    }
}
