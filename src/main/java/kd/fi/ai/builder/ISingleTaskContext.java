/*
 * Declares accessors and add methods only, with no behaviour, so every rule about when a value is
 * ready lies in its implementations. Its setters fill in the book, run context, source bill,
 * entity type, task id, template and plug-in proxy, and its getters read them back alongside the
 * maps and sets the task keeps. Several lookups come in pairs of a map and a set or map under a
 * "new" name. A few flags are set from an org id and read back as a Boolean, so the implementation
 * works out the flag itself.
 */
package kd.fi.ai.builder;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.function.BatchFuncRunParam;
import kd.bos.entity.function.FunctionManage;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.builder.plugin.events.PlugCustField;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.function.Function;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

/**
 * The state of one build task: its book, source bill type, template and bills, and the caches its
 * actions share.
 */
public interface ISingleTaskContext {

    /**
     * Values are maps from object to object under string keys; getNewAssItemMasterIDs holds sets
     * of long ids under string keys, and getAccFactorMasterIDs with getNewAccFactorMasterIDs has
     * the same shape.
     */
    Map<String, Map<Object, Object>> getAssItemMasterIDs();

    Map<String, Set<Long>> getNewAssItemMasterIDs();

    /**
     * A string-to-string map paired with a set of strings under the new name; the set holds keys
     * only, with no values.
     */
    Map<String, String> getMappingTreeFactorLongNumber();

    Set<String> getNewMappingTreeFactorLongNumber();

    Map<String, Map<Object, Object>> getAccFactorMasterIDs();

    Map<String, Set<Long>> getNewAccFactorMasterIDs();

    String getGroupEntryName();

    void setGroupEntryName(String groupEntryName);

    List<Long> getEntryIds();

    GenVoucherMemoryMergeTask getGenVoucherMemoryMergeTask();

    void setGenVoucherMemoryMergeTask(GenVoucherMemoryMergeTask gvMemory);

    AcctBookInfo getBookInfo();

    IBuildVchContext getBuildVchContext();

    List<Long> getHistBizVchIds();

    SourceBillInfo getSourceBill();

    MainEntityType getSrcEntityType();

    List<Object> getSrcBillIds();

    String getTaskId();

    VCHTemplate getTemplate();

    String getTemplateName();

    DapConfig getDapConfig();

    BuildVchPlugProxy getPlugProxy();

    void setBookInfo(AcctBookInfo book);

    void setBuildVchContext(IBuildVchContext buildVchContext);

    void setSourceBill(SourceBillInfo sourceBill);

    void setSrcEntityType(MainEntityType srcEntityType);

    void setTaskId(String taskId);

    void setTemplate(VCHTemplate template);

    Map<String, PlugCustEntity> getCustEntities();

    Map<String, PlugCustField> getCustFields();

    void setPlugProxy(BuildVchPlugProxy plugProxy);

    FunctionManage getFuncLib();

    Map<Object, Integer> getAttachmentCount();

    Map<Object, Integer> getAttachs();

    void setAttachs(Map<Object, Integer> attachs);

    Map<String, MainEntityType> getBaseDateEntityTypeCache();

    Map<String, Boolean> getTreeEntityMap();

    /**
     * Takes a set of Function keys whose values are read back from getBatchFunValues, a map keyed
     * by Function; addBosBatchFunVars and getBosBatchFunValues follow the same pattern with
     * BatchFuncRunParam keys.
     */
    void addBatchFunVars(Set<Function> params);

    Map<Function, Object> getBatchFunValues();

    Map<String, FlexProperty> getFlexProps();

    Map<String, Boolean> getOrgTypeCache();

    Map<Date, Date> getShortDataCache();

    Map<Long, String> getCfItemNumberCache();

    Map<String, Boolean> getReCompileCache();

    Boolean getShowInfo();

    /**
     * Takes an org and a book id rather than the flag, so getShowInfo returns whatever the
     * implementation works out from them.
     */
    void setShowInfo(Long org, Long bookid);

    String getOpr();

    void setOpr(String opr);

    Map<String, Map<String, Object>> getCustomKey();

    void setCustomKey(Map<String, Map<String, Object>> customKey);

    String getBuildType();

    void setBuildType(String buildType);

    String getReOper();

    void setReOper(String reOper);

    Boolean isEnableBizVoucherByOrg();

    /**
     * isEnableBizVoucherByOrg has two setters, one taking an org id and one taking nothing;
     * neither passes the flag in.
     */
    void setEnableBizVoucherByOrg(Long orgId);

    void setEnableBizVoucher();

    Map<String, Boolean> getIsNeedGetValueByBizasst();

    void setAttachmentType(String attachmentType);

    String getAttachmentType();

    Boolean isVoucherByAcct();

    void setVoucherByAcct(Long orgId);

    Object getLock();

    void setLock(Object lock);

    String getTemplateEntityName();

    void setTemplateEntityName(String templateEntityName);

    Map<String, String> getCommonAndSourceFieldcol();

    void setCommonAndSourceFieldcol(Map<String, String> commonAndSourceFieldcol);

    Set<String> getDulipyCustomkeyCol();

    ZeroAmountSysParamEnum getZeroAmountGenEntryParam();

    void setZeroAmountGenEntryParam(ZeroAmountSysParamEnum zeroAmountGenEntryParam);

    /**
     * Read as a boxed Boolean but set with a primitive boolean, so this setter alone cannot make
     * it null.
     */
    Boolean isPreBuild();

    void setPreBuild(boolean preBuild);

    boolean isBuildBizvoucherFromMidle();

    void setBuildBizvoucherFromMidle(boolean buildBizvoucherFromMidle);

    boolean isVchTemplatePreVoucher();

    void setVchTemplatePreVoucher(boolean vchTemplatePreVoucher);

    int getParallelEntryJoinResultMaxSize();

    void setParallelEntryJoinResultMaxSize(int parallelEntryJoinResultMaxSize);

    Set<Long> getReBillLockFormMutexL();

    Map<BatchFuncRunParam, Object> getBosBatchFunValues();

    void addBosBatchFunVars(Set<BatchFuncRunParam> params);

    String getcurr_succIds_cacheKey();

    void setcurr_succIds_cacheKey(String curr_succIds_cacheKey);

    Map<Long, BizVoucher> getMidBizVoucher();

    /**
     * getAccAssMap and getCfMainAssMap share one shape, a long id to a string-keyed map of
     * objects, and each is replaced whole by its setter.
     */
    Map<Long, Map<String, Object>> getAccAssMap();

    void setAccAssMap(Map<Long, Map<String, Object>> accAssMap);

    Map<Long, Map<String, Object>> getCfMainAssMap();

    void setCfMainAssMap(Map<Long, Map<String, Object>> cfMainAssMap);
}
