/*
 * Value setting of one business dimension on an event rule line: the dimension inner id and a
 * custom and a preset field setting.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

/**
 * 事件规则行上一个业务维度的取值设置
 */
public class BizDimGetValueCfgDTO implements Serializable {

    private final Long dimInnerId;
    private final DynamicExtractFieldValueSetData customCfgGrp;
    /**
     * Starts null; EventRuleLineCfgGroup reads it only when customCfgGrp is null.
     */
    private DynamicExtractFieldValueSetData sysPresetCfgGrp;

    public BizDimGetValueCfgDTO(Long dimInnerId, DynamicExtractFieldValueSetData customCfgGrp) {
        this.dimInnerId = dimInnerId;
        this.customCfgGrp = customCfgGrp;
    }

    public Long getDimInnerId() {
        return dimInnerId;
    }

    public DynamicExtractFieldValueSetData getCustomCfgGrp() {
        return customCfgGrp;
    }

    public DynamicExtractFieldValueSetData getSysPresetCfgGrp() {
        return sysPresetCfgGrp;
    }
}
