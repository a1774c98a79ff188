/*
 * Mutable holder for one accounting rule: its id, number, enabled and complete-line flags, the
 * source field names for the business and booking dates, and its source data groups. Groups are
 * appended to the list the getter returns.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 核算规则（按事件生成规则取得）
 */
public class XLARuleModelConfig implements Serializable {

    private Long id;
    private String number;
    /**
     * Boxed, so it stays null until setEnable runs.
     */
    private Boolean enable;
    private Boolean completeLine;
    /**
     * Holds a field name, not a date value.
     */
    private String bizDateField;
    private String bookedDateField;
    /**
     * Created empty and final; groups are added in place, and their order is the order of
     * addition.
     */
    private final List<XLARuleSourceDataGroup> xlaRuleSourceDataGroup = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * 事件规则的每种事件行是否都配置了核算规则行
     */
    public Boolean getCompleteLine() {
        return completeLine;
    }

    public void setCompleteLine(Boolean completeLine) {
        this.completeLine = completeLine;
    }

    /**
     * 来源单据上业务日期、记账日期的字段
     */
    public String getBizDateField() {
        return bizDateField;
    }

    public void setBizDateField(String bizDateField) {
        this.bizDateField = bizDateField;
    }

    public String getBookedDateField() {
        return bookedDateField;
    }

    public void setBookedDateField(String bookedDateField) {
        this.bookedDateField = bookedDateField;
    }

    public List<XLARuleSourceDataGroup> getXlaRuleSourceDataGroup() {
        return xlaRuleSourceDataGroup;
    }
}
