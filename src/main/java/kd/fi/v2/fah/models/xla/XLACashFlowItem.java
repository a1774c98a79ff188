/*
 * Holds a cash flow item's dimension numbers, the subset that must be filled, and its direction
 * string. Both sets are filled in place through their getters.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 现金流量项目：核算维度、必录维度、方向（"o" 为流出）
 */
public class XLACashFlowItem implements Serializable {

    private final Set<String> assgrpFlexNumber = new HashSet<>();
    private final Collection<String> mustNumber = new HashSet<>();
    /**
     * Stored as given without any check; it is null until setDirection runs.
     */
    private String direction;

    public Set<String> getAssgrpFlexNumber() {
        return assgrpFlexNumber;
    }

    public Collection<String> getMustNumber() {
        return mustNumber;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
