/*
 * Mutable event rule line: event line type, amount and currency settings, the pk field of the
 * entity holding the amount, and the business dimension value settings. The fetch methods derive
 * the amount field code and the pk alias used when reading query rows.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 事件生成规则行：事件行类型、金额与币别取值、业务维度取值
 */
public class EventRuleLineCfg implements Serializable {

    private Long id;
    private Boolean enable;
    private Long eventLineTypeId;
    private DynamicExtractFieldValueSetData amountCfg;
    private DynamicExtractFieldValueSetData currencyCfg;
    private String amountPkField;
    /**
     * Final and created empty, so callers add dimension settings to this one list rather than
     * replacing it.
     */
    private final BizDimGetValueCfgs bizDimGrpGetValueCfgs = new BizDimGetValueCfgs();

    /**
     * 金额字段编码，如 amount
     */
    public String fetchAmountNumber() {
        // Null when no amount setting exists; otherwise the first field's text, and an empty field
        // list would throw IndexOutOfBoundsException.
        return null == amountCfg ? null : amountCfg.getFieldValueSetList().get(0).getTextValue();
    }

    /**
     * 金额字段所在实体的主键在查询结果中的别名，如 entry_id
     */
    public String fetchAmountPKAlias() {
        // Replaces each dot with an underscore, "entry.id" giving "entry_id", to match
        // FieldAliasInfo aliases; throws NullPointerException if amountPkField was never set.
        return amountPkField.replace('.', '_');
    }

    /**
     * 金额字段所在实体的主键字段全名，如 entry.id
     */
    public String getAmountPkField() {
        return amountPkField;
    }

    public void setAmountPkField(String amountPkField) {
        this.amountPkField = amountPkField;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Long getEventLineTypeId() {
        return eventLineTypeId;
    }

    public void setEventLineTypeId(Long eventLineTypeId) {
        this.eventLineTypeId = eventLineTypeId;
    }

    public DynamicExtractFieldValueSetData getAmountCfg() {
        return amountCfg;
    }

    public void setAmountCfg(DynamicExtractFieldValueSetData amountCfg) {
        this.amountCfg = amountCfg;
    }

    public DynamicExtractFieldValueSetData getCurrencyCfg() {
        return currencyCfg;
    }

    public void setCurrencyCfg(DynamicExtractFieldValueSetData currencyCfg) {
        this.currencyCfg = currencyCfg;
    }

    public BizDimGetValueCfgs getBizDimGrpGetValueCfgs() {
        return bizDimGrpGetValueCfgs;
    }

    /**
     * 一个业务维度组类型下各维度的取值设置
     */
    public static class BizDimGetValueCfgs extends ArrayList<BizDimGetValueCfgDTO> {

        /**
         * Defaults to 0 rather than null when no group type is set.
         */
        private Long dimGrpTypeId = 0L;

        public Long getDimGrpTypeId() {
            return dimGrpTypeId;
        }

        public void setDimGrpTypeId(Long dimGrpTypeId) {
            this.dimGrpTypeId = dimGrpTypeId;
        }
    }
}
