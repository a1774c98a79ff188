/*
 * Holds the mutable state for building one batch of event headers and lines. This covers request
 * and job settings, bill type, source entry and its ids, the rule model, the header map keyed by
 * source entity id and the line type enable flags. It also records how far the scan of query rows
 * has got: the current and last bill id and the finish flag. Two insert builders buffer rows for
 * t_fah_event_header and t_fah_event_line until they are saved. Callers set the fields first and
 * then read and update them while rows are processed.
 */
package kd.fi.v2.fah.dao.event.context;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.v2.fah.event.EvtHeadInfo;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 一批事件头或事件行的构建上下文
 */
public class BuildEvtContext {

    private long requestId;
    /**
     * The counter is held by reference, so increments made through this context are seen by any
     * other holder of the same AtomicInteger.
     */
    private AtomicInteger partitionGrpCode;
    private int bigEntrySizeConfig;
    private boolean fisPreview;
    private IFahJobContext fahJobContext;
    private String billType;
    private Integer srcSysType;
    private Long srcSysId;
    private Collection<Long> billIds;
    private Long dispatchId;
    private EventRuleModelCfg ruleModelCfg;
    private String sourceEntry;
    private List<Long> sourceEntryIds;
    private Date createTime;
    private Map<Long, EvtHeadInfo> evtHeadInfoMap;
    /**
     * Line type id to enabled flag, the same Map<Long, Boolean> shape that
     * FahEventRuleDao.getEvtDataEnable returns.
     */
    private Map<Long, Boolean> lineTypeEnableMap;
    private boolean singleLineGroup;
    private Long currRowBillId;
    private Long lastRowBillId;
    private boolean finish;
    private String srcBillPkColumnName;
    /**
     * Starts as an empty HashSet, so getRepeatBillIds returns a usable set until the setter
     * replaces it.
     */
    private Set<Long> repeatBillIds = new HashSet<>();
    /**
     * Final and created here with no setter, so callers fill and clear this one map through the
     * getter.
     */
    private final Map<Long, Long> lastRowSrcBillEntryIdMap = new HashMap<>();
    /**
     * Each context gets its own builders, each bound to one table and its column list from
     * BuildEvtDataUtil, so buffered rows are never shared between contexts.
     */
    private final BaseInsertSqlBuilder headBuilder = new BaseInsertSqlBuilder("t_fah_event_header", BuildEvtDataUtil.HEAD_COLUMNS);
    private final BaseInsertSqlBuilder lineTmpBuilder = new BaseInsertSqlBuilder("t_fah_event_line", BuildEvtDataUtil.LINE_COLUMNS);

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public AtomicInteger getPartitionGrpCode() {
        return partitionGrpCode;
    }

    public void setPartitionGrpCode(AtomicInteger partitionGrpCode) {
        this.partitionGrpCode = partitionGrpCode;
    }

    public void setBigEntrySizeConfig(int bigEntrySizeConfig) {
        this.bigEntrySizeConfig = bigEntrySizeConfig;
    }

    public boolean getFisPreview() {
        return fisPreview;
    }

    public void setFisPreview(boolean fisPreview) {
        this.fisPreview = fisPreview;
    }

    public void setFahJobContext(IFahJobContext fahJobContext) {
        this.fahJobContext = fahJobContext;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Integer getSrcSysType() {
        return srcSysType;
    }

    public void setSrcSysType(Integer srcSysType) {
        this.srcSysType = srcSysType;
    }

    public Long getSrcSysId() {
        return srcSysId;
    }

    public void setSrcSysId(Long srcSysId) {
        this.srcSysId = srcSysId;
    }

    public void setBillIds(Collection<Long> billIds) {
        this.billIds = billIds;
    }

    public Long getDispatchId() {
        return dispatchId;
    }

    public void setDispatchId(Long dispatchId) {
        this.dispatchId = dispatchId;
    }

    public EventRuleModelCfg getRuleModelCfg() {
        return ruleModelCfg;
    }

    public void setRuleModelCfg(EventRuleModelCfg ruleModelCfg) {
        this.ruleModelCfg = ruleModelCfg;
    }

    public String getSourceEntry() {
        return sourceEntry;
    }

    public void setSourceEntry(String sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public List<Long> getSourceEntryIds() {
        return sourceEntryIds;
    }

    public void setSourceEntryIds(List<Long> sourceEntryIds) {
        this.sourceEntryIds = sourceEntryIds;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * 来源实体id -> 事件头
     */
    public Map<Long, EvtHeadInfo> getEvtHeadInfoMap() {
        return evtHeadInfoMap;
    }

    public void setEvtHeadInfoMap(Map<Long, EvtHeadInfo> evtHeadInfoMap) {
        this.evtHeadInfoMap = evtHeadInfoMap;
    }

    public Map<Long, Boolean> getLineTypeEnableMap() {
        return lineTypeEnableMap;
    }

    public void setLineTypeEnableMap(Map<Long, Boolean> lineTypeEnableMap) {
        this.lineTypeEnableMap = lineTypeEnableMap;
    }

    public void setSingleLineGroup(boolean singleLineGroup) {
        this.singleLineGroup = singleLineGroup;
    }

    public Long getCurrRowBillId() {
        return currRowBillId;
    }

    public void setCurrRowBillId(Long currRowBillId) {
        this.currRowBillId = currRowBillId;
    }

    public Long getLastRowBillId() {
        return lastRowBillId;
    }

    public void setLastRowBillId(Long lastRowBillId) {
        this.lastRowBillId = lastRowBillId;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * 查询结果中来源实体主键的列名：srcbill_pk、srcbill_entrypk 或 srcbill_subentrypk
     */
    public String getSrcBillPkColumnName() {
        // Computed on first call and cached, so billType and sourceEntry must be set before this
        // is first read; later changes to either do not refresh the cached name.
        if (null == srcBillPkColumnName) {
            srcBillPkColumnName = BuildEvtDataUtil.getSrcBillPkColumnName(billType, sourceEntry);
        }
        return srcBillPkColumnName;
    }

    /**
     * 已有事件的来源实体id，不再生成事件头
     */
    public Set<Long> getRepeatBillIds() {
        return repeatBillIds;
    }

    /**
     * Replaces the whole set, so a set obtained earlier from getRepeatBillIds no longer reflects
     * this context.
     */
    public void setRepeatBillIds(Set<Long> repeatBillIds) {
        this.repeatBillIds = repeatBillIds;
    }

    /**
     * 规则行id -> 上一行的分录主键
     */
    public Map<Long, Long> getLastRowSrcBillEntryIdMap() {
        return lastRowSrcBillEntryIdMap;
    }

    public BaseInsertSqlBuilder getHeadBuilder() {
        return headBuilder;
    }

    /**
     * 事件行与失败行（有错误信息）的缓冲，保存时分别写入事件行表与事件行错误表
     */
    public BaseInsertSqlBuilder getLineTmpBuilder() {
        return lineTmpBuilder;
    }
}
