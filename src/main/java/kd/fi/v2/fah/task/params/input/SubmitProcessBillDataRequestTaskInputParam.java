/*
 * Mutable bean carrying one request's settings between the submit task and the root tasks. The
 * submit task reads billType, srcIds and the task groups. The bill-type root task reads billTypes
 * and requestId, and the reverse task reads billType, srcIds and requestId.
 */
package kd.fi.v2.fah.task.params.input;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.v2.fah.task.enums.FahTaskGrpTypeEnum;

/**
 * 提交单据处理请求的参数
 */
public class SubmitProcessBillDataRequestTaskInputParam {

    private String billType;
    private Collection<Long> srcIds;
    private Map<String, String> srcOperationParamMap = new HashMap<>();
    /**
     * Defaults to an empty array, so task-type checks find no groups instead of failing when no
     * groups were set.
     */
    private FahTaskGrpTypeEnum[][] executeTaskGrp = new FahTaskGrpTypeEnum[0][];
    private List<String> billTypes;
    private Collection<Long> orgIds;
    private Date[] queryDateRange;
    private String billStatus;
    private boolean previewMode;
    /**
     * Null until setRequestId is called; the root tasks use it in their SQL filters.
     */
    private Long requestId;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Collection<Long> getSrcIds() {
        return srcIds;
    }

    public void setSrcIds(Collection<Long> srcIds) {
        this.srcIds = srcIds;
    }

    public Map<String, String> getSrcOperationParamMap() {
        return srcOperationParamMap;
    }

    public void setSrcOperationParamMap(Map<String, String> srcOperationParamMap) {
        this.srcOperationParamMap = srcOperationParamMap;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    public FahTaskGrpTypeEnum[][] getExecuteTaskGrp() {
        return executeTaskGrp;
    }

    public void setExecuteTaskGrp(FahTaskGrpTypeEnum[][] executeTaskGrp) {
        this.executeTaskGrp = executeTaskGrp;
    }

    public List<String> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(List<String> billTypes) {
        this.billTypes = billTypes;
    }

    public void setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public void setQueryDateRange(Date[] queryDateRange) {
        this.queryDateRange = queryDateRange;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }
}
