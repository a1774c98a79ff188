/*
 * Collects the state of one voucher-generation run: the mapping from event flow ids to voucher
 * head ids and from head ids to line ids, the head and event ids that failed, and lookups for
 * account books per context id, accounts, cash flow items and flex properties. It also keeps the
 * source data and report context given at construction. Getters return the live collections and
 * the put and add helpers write into them, so every holder of this context shares one copy of each
 * map.
 */
package kd.fi.v2.fah.event.mservice.context;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.flex.FlexProperty;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;
import kd.fi.v2.fah.services.dto.SingleGenXLADataSource;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

/**
 * 凭证数据上下文
 *
 */
public class XLADataContext implements Serializable {

    private static final long serialVersionUID = 4048115038756818905L;

    //key:事件流水id，value：对应的凭证头id
    private Map<String, Long> xlaHeadIdMap = new HashMap<>();

    //凭证头生成失败的id
    private Set<Long> xlaErrorHeadIds = new HashSet<>();

    //key:凭证头id，value:分录id
    private Map<Long, Set<Long>> xlaHeadAndLineMap = new HashMap<>();

    //生成凭证需要的所有数据
    private SingleGenXLADataSource singleGenXLADataSource;

    //key:上下文id，value:核算账簿,只缓存启用的账簿
    private Map<String, Collection<XLAAccountBook>> orgAndAcctBookMap = new HashMap<>();

    //科目数据
    private Map<Long, XLAAccount> idAndAccountMap = new HashMap<>();

    /**
     * Keyed by Long id like idAndAccountMap; it has no put helper, so it is filled through the
     * getter or replaced through the setter.
     */
    private Map<Long, XLACashFlowItem> idAndCashFlowItemMap = new HashMap<>();

    //key:核算账簿所属核算辅助账id-辅助资料类型
    // +"_"+核算辅助账对应辅助资料类数据对应的辅助资料类型
    // +"_"+数据规则编号对应的结果id
    // +"_"+数据规则编号对应的结果id对应的辅助资料类数据id
    // +"_"+上下文id
    private Map<String, FlexProperty> asstAndFlexProperty = new HashMap<>();

    //生成凭证之前校验失败的事件流水id
    private Set<Long> eventErrorHeadIds = new HashSet<>();

    //数据关联父类对应的业务对象
    private BuildVoucherReportInfoContext reportContext;


    public XLADataContext(SingleGenXLADataSource singleGenXLADataSource
                         ,BuildVoucherReportInfoContext reportContext){

        this.singleGenXLADataSource = singleGenXLADataSource;
        this.reportContext = reportContext;
    }

    public Map<String, Long> getXlaHeadIdMap() {
        return xlaHeadIdMap;
    }

    public void setXlaHeadIdMap(Map<String, Long> xlaHeadIdMap) {
        this.xlaHeadIdMap = xlaHeadIdMap;
    }

    /**
     * Replaces any head id already stored under the same key.
     */
    public void putXlaHeadIdMap(String key,Long value) {
        this.xlaHeadIdMap.put(key,value);
    }

    public Map<Long, Set<Long>> getXlaHeadAndLineMap() {
        return xlaHeadAndLineMap;
    }

    public void setXlaHeadAndLineMap(Map<Long, Set<Long>> xlaHeadAndLineMap) {
        this.xlaHeadAndLineMap = xlaHeadAndLineMap;
    }

    /**
     * Stores the caller's set itself, so later changes to that set show through this map; an
     * existing entry for the key is overwritten.
     */
    public void putXlaHeadAndLineMap(Long key,Set<Long> value) {
        this.xlaHeadAndLineMap.put(key,value);
    }

    public SingleGenXLADataSource getSingleGenXLADataSource() {
        return singleGenXLADataSource;
    }

    public Map<String, Collection<XLAAccountBook>> getOrgAndAcctBookMap() {
        return orgAndAcctBookMap;
    }

    public void setOrgAndAcctBookMap(Map<String, Collection<XLAAccountBook>> orgAndAcctBookMap) {
        this.orgAndAcctBookMap = orgAndAcctBookMap;
    }

    public void putOrgAndAcctBookMap(String key,Collection<XLAAccountBook> value) {
        this.orgAndAcctBookMap.put(key,value);
    }


    /**
     * Joins the three ids with hyphens, for example 10, 20 and 30 give "10-20-30"; a null id
     * appears as the text "null".
     */
    public String createKey(Long eventId, Long accountPurposeId,Long acctBookId){
        return eventId+"-"+accountPurposeId+"-"+acctBookId;
    }

    /**
     * Builds a new map on each call by flattening every book collection into book id to account
     * table id. A book listed under several context ids is written once per listing, and the last
     * write wins. For example, book 1 (table 7) under one context and books 1 (table 7) and 2
     * (table 8) under another give {1=7, 2=8}. With no books the result is empty.
     */
    public Map<Long,Long> getBookIdAndAcctTableIdMap(){
        Map<Long,Long> result = new HashMap<>();
        for(Collection<XLAAccountBook> acctBooks:orgAndAcctBookMap.values()){
            acctBooks.stream().forEach(f->result.put(f.getId(),f.getAccountTableId()));
        }
        return result;
    }

    public Map<Long, XLAAccount> getIdAndAccountMap() {
        return idAndAccountMap;
    }

    public void setIdAndAccountMap(Map<Long, XLAAccount> idAndAccountMap) {
        this.idAndAccountMap = idAndAccountMap;
    }

    public void addIdAndAccountMap(Long accountId,XLAAccount accountInfo) {
        this.idAndAccountMap.put(accountId,accountInfo);
    }

    public Map<String, FlexProperty> getAsstAndFlexProperty() {
        return asstAndFlexProperty;
    }

    public void setAsstAndFlexProperty(Map<String, FlexProperty> asstAndFlexProperty) {
        this.asstAndFlexProperty = asstAndFlexProperty;
    }

    public Map<Long, XLACashFlowItem> getIdAndCashFlowItemMap() {
        return idAndCashFlowItemMap;
    }

    public void setIdAndCashFlowItemMap(Map<Long, XLACashFlowItem> idAndCashFlowItemMap) {
        this.idAndCashFlowItemMap = idAndCashFlowItemMap;
    }

    public Set<Long> getXlaErrorHeadIds() {
        return xlaErrorHeadIds;
    }

    public void setXlaErrorHeadIds(Set<Long> xlaErrorHeadIds) {
        this.xlaErrorHeadIds = xlaErrorHeadIds;
    }

    public void addXlaErrorHeadIds(Long xlaErrorHeadId) {
        this.xlaErrorHeadIds.add(xlaErrorHeadId);
    }

    /**
     * Unlike xlaErrorHeadIds, this set has no add helper, so entries go in through the returned
     * set.
     */
    public Set<Long> getEventErrorHeadIds() {
        return eventErrorHeadIds;
    }

    public void setEventErrorHeadIds(Set<Long> eventErrorHeadIds) {
        this.eventErrorHeadIds = eventErrorHeadIds;
    }

    public BuildVoucherReportInfoContext getReportContext() { return reportContext;}

    public void setReportContext(BuildVoucherReportInfoContext reportContext) {this.reportContext = reportContext;}
}
