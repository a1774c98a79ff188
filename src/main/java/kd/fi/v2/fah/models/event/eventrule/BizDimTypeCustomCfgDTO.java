/*
 * One org's custom setting of a dimension group type, kept as two flag strings indexed by
 * dimension position; null flags become empty strings, so every lookup on them is false.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * 一个组织对业务维度组类型的自定义：按维度序号的启用、必录标记（'1' 为是）
 */
public class BizDimTypeCustomCfgDTO implements Serializable {

    private final String enabledFlags;
    private final String requiredFlags;

    public BizDimTypeCustomCfgDTO(String enabledFlags, String requiredFlags) {
        this.enabledFlags = null == enabledFlags ? "" : enabledFlags;
        this.requiredFlags = null == requiredFlags ? "" : requiredFlags;
    }

    public boolean getDimEnabledValue(int seq) {
        // Reads the character at seq: with "101", seq 0 and 2 are true, 1 is false and 3 is false
        // because it lies past the end. A negative seq throws StringIndexOutOfBoundsException.
        return seq < enabledFlags.length() && enabledFlags.charAt(seq) == '1';
    }

    public boolean getDimRequiredValue(int seq) {
        return seq < requiredFlags.length() && requiredFlags.charAt(seq) == '1';
    }
}
