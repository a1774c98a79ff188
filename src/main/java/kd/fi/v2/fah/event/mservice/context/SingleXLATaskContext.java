/*
 * Bundles the inputs of one voucher-generation task: the source rows, the field alias storage, the
 * account purpose groups and main entity key taken from a rule group, the shared XLADataContext,
 * and the insert builders for head and line data. The constructor sets everything except asyncId.
 * Afterwards only the context, the two builders and asyncId can be replaced.
 */
package kd.fi.v2.fah.event.mservice.context;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import kd.fi.v2.fah.models.MainEntityKey;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.XLARuleAcctPurpGroup;
import kd.fi.v2.fah.models.xla.XLARuleSourceDataGroup;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

public class SingleXLATaskContext implements Serializable{

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 6050991987002331454L;
    private String asyncId;
    //源数据行
    private Collection<Object[]> values;
    //rule字段的映射关系
    private BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos;
    //核算账簿的科目用途信息
    private List<XLARuleAcctPurpGroup> xlaRuleAcctPurpGroup;
    //主实体
    private MainEntityKey mainEntityKey;
    //上下文
    private XLADataContext xlaContext;
    //中间表的编号
    private Long requestId;
    //true-预览
    private Boolean isPreview;

    //凭证头数据
    private BaseInsertSqlBuilder XLAHeadData;

    //凭证分录数据
    private BaseInsertSqlBuilder XLALineData;





    /**
     * Copies three values out of ruleGroup instead of keeping ruleGroup itself, so ruleGroup must
     * be non-null and later changes to what it returns are not seen here. values is kept by
     * reference, not copied.
     */
    public SingleXLATaskContext(Long requestId, Boolean isPreview,XLADataContext xlaContext,
                                XLARuleSourceDataGroup ruleGroup, Collection<Object[]> values
                                ,BaseInsertSqlBuilder XLAHeadData,BaseInsertSqlBuilder XLALineData) {

        this.requestId = requestId;
        this.isPreview = isPreview;
        this.xlaContext = xlaContext;
        this.values = values;
        this.fieldAliasInfos = ruleGroup.getFieldAliasInfos();
        this.xlaRuleAcctPurpGroup = ruleGroup.getXlaRuleAcctPurpCol();
        this.mainEntityKey = ruleGroup.getKey();
        this.XLAHeadData = XLAHeadData;
        this.XLALineData = XLALineData;
    }

    /**
     * asyncId is the one field the constructor never sets, so getAsyncId returns null until this
     * is called.
     */
    public void setAsyncId(String asyncId) {
        this.asyncId = asyncId;
    }

    public String getAsyncId(){
        return this.asyncId;
    }
    public Collection<Object[]> getValues() {
        return values;
    }

    public BaseMutableArrayMapStorage<String, FieldAliasInfo> getFieldAliasInfos() {
        return fieldAliasInfos;
    }

    public BaseInsertSqlBuilder getXLAHeadData() {
        return XLAHeadData;
    }

    public void setXLAHeadData(BaseInsertSqlBuilder xLAHeadData) {
        XLAHeadData = xLAHeadData;
    }

    public BaseInsertSqlBuilder getXLALineData() {
        return XLALineData;
    }

    public void setXLALineData(BaseInsertSqlBuilder xLALineData) {
        XLALineData = xLALineData;
    }

    public XLADataContext getXlaContext() {
        return xlaContext;
    }

    public void setXlaContext(XLADataContext xlaContext) {
        this.xlaContext = xlaContext;
    }

    public List<XLARuleAcctPurpGroup> getXlaRuleAcctPurpGroup() {
        return xlaRuleAcctPurpGroup;
    }

    public MainEntityKey getMainEntityKey() {
        return mainEntityKey;
    }

    public Long getRequestId() {
        return requestId;
    }

    /**
     * Returns the boxed value as passed in, which may be null; unboxing it directly would then
     * throw NullPointerException.
     */
    public Boolean getIsPreview() {
        return isPreview;
    }
}
