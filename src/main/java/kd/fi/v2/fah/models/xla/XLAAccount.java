/*
 * Holds what generation checks about one account: its dimension numbers, the required subset, and
 * the leaf, enabled and profit-and-loss flags. The two sets are filled in place through their
 * getters.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 科目：核算维度、必录维度、是否明细、是否启用、是否损益类
 */
public class XLAAccount implements Serializable {

    private final Set<String> assgrpFlexNumber = new HashSet<>();
    /**
     * Declared as a Collection but backed by a HashSet, so adding a number twice keeps one copy.
     */
    private final Collection<String> mustNumber = new HashSet<>();
    /**
     * These flags are boxed and stay null until their setter runs, so callers that unbox them must
     * set them first.
     */
    private Boolean isleaf;
    private Boolean enable;
    private boolean profitAndLoss;

    public Set<String> getAssgrpFlexNumber() {
        return assgrpFlexNumber;
    }

    public Collection<String> getMustNumber() {
        return mustNumber;
    }

    public Boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(Boolean isleaf) {
        this.isleaf = isleaf;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public boolean isProfitAndLoss() {
        return profitAndLoss;
    }

    public void setProfitAndLoss(boolean profitAndLoss) {
        this.profitAndLoss = profitAndLoss;
    }
}
