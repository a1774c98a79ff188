/*
 * Generates XLA head and line rows for event bills under one accounting rule. For each source data
 * group of the rule, it queries source rows for the events' source IDs, copies each row into an
 * Object[] through the group's field aliases, and hands each batch of up to 1000 rows to
 * GenerateXLASingleTask, which appends parameters to one head builder and one line builder shared
 * by all groups. Line rows may be written early once they pile up, while head rows wait for the
 * end, where the data are checked, event statuses updated, XLA numbers assigned and lines then
 * heads inserted inside the one new transaction. The overload that takes only IDs splits them by
 * bill entity and rule and calls the main entry once per group.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.service.IBuildXLADataService;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahGenerateXLADataDao;
import kd.fi.v2.fah.datasource.QueryDataSourceFactory;
import kd.fi.v2.fah.datasource.WriteMemorySpaceHelper;
import kd.fi.v2.fah.event.mservice.context.SingleXLATaskContext;
import kd.fi.v2.fah.event.mservice.context.XLADataContext;
import kd.fi.v2.fah.event.mservice.util.BuildXLADataUtil;
import kd.fi.v2.fah.event.mservice.util.XLABusinessDataCheckUtil;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.models.xla.GenerateXLAErrorCode;
import kd.fi.v2.fah.models.xla.XLARuleModelConfig;
import kd.fi.v2.fah.models.xla.XLARuleSourceDataGroup;
import kd.fi.v2.fah.services.dto.SingleGenXLADataSource;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

/**
 * 执行生成XLA数据
 */
public class BuildXLADataServiceImpl implements IBuildXLADataService {
    private static final Log logger = LogFactory.getLog(BuildXLADataServiceImpl.class);

    /**
     * 业务请求ID
     */
    private final Long requestId;

    /**
     * 是否仅预览
     */
    private final Boolean isPreview;

    /**
     * 操作
     */
    private final FahEventGenOprEnum eventGenOprEnum;

    /**
     * These three values are handed to every SingleXLATaskContext built for a batch.
     */
    public BuildXLADataServiceImpl(Long requestId,Boolean isPreview,FahEventGenOprEnum eventGenOprEnum){
        this.requestId = requestId;
        this.isPreview=isPreview;
        this.eventGenOprEnum=eventGenOprEnum;
    }

    /**
     * 生成XLA的数据,主入口
     * @param billEntityName 事件单据标识
     * @param ruleId         规则配置ID
     * @param billIds        生成事件单据ID
     * 返回生成成功的事件ID
     */
    @Override
    public Collection<Long> generateXLAData(String billEntityName, Long ruleId, Set<Long> billIds){
        List<Long> result = new ArrayList<>();
        // Invalid input returns an empty list without creating a report context or recording any
        // error.
        if(StringUtils.isBlank(billEntityName) || ruleId==0 || billIds.isEmpty()){
            return result;
        }
        // The report collects per-bill errors; each normal return path below calls taskToEnd after
        // recording them.
        BuildVoucherReportInfoContext reportContext = new BuildVoucherReportInfoContext(this.requestId, billEntityName, BuildVoucherReportInfoContext.ReportBuildType.GENXLAVOUCHER);
        // 获取规则
        XLARuleModelConfig xlaRuleModel = XLARuleThreadCache.getXLARuleModelConfigCached(ruleId);
        // A rule with no source data groups marks every requested bill with RULE_ERROR and
        // generates nothing.
        if(xlaRuleModel.getXlaRuleSourceDataGroup().isEmpty()){
            reportContext.genBatchErrorMessage(billIds,GenerateXLAErrorCode.RULE_ERROR);
            reportContext.taskToEnd();
            return result;
        }
        // splitEventData regroups the IDs, and only the group matching this entity and rule is
        // used; get() throws NoSuchElementException when no group matches.
        SingleGenXLADataSource singleGenXLADataSource = FahGenerateXLADataDao.splitEventData(billIds).stream().
                filter(s -> billEntityName.equals(s.getBillEntityName()) && Objects.equals(ruleId, s.getRuleId()))
                .findFirst().get();
        singleGenXLADataSource.setAcctRuleId(xlaRuleModel.getId());

        // One bad event ID stops the whole call: only those IDs get EVENTID_ERROR and no XLA data
        // is built for the rest.
        if(!singleGenXLADataSource.getHasErrorEventIds().isEmpty()){
            // 存在非法的记录时报错并结束
            reportContext.genBatchErrorMessage(singleGenXLADataSource.getHasErrorEventIds(), GenerateXLAErrorCode.EVENTID_ERROR);
            reportContext.taskToEnd();
            return result;
        }

        singleGenXLADataSource.initEventLineData();

        // This context is shared by every group and batch, so results from all groups gather in
        // the same report.
        XLADataContext currContext =  new XLADataContext(singleGenXLADataSource,reportContext);
        // Both builders live across all rule groups and batches and hold rows until they are
        // inserted.
        BaseInsertSqlBuilder xlaHeadData = CreateSqlBuilder.createXLAHead();
        BaseInsertSqlBuilder xlaLineData = CreateSqlBuilder.createXLALine();
        // The transaction begins before the first batch, so lines flushed early are rolled back
        // with the heads when a later batch or the final write fails.
        TXHandle txHandle = TX.requiresNew();

        List<XLARuleSourceDataGroup> xlaRuleSourceDataGroup = xlaRuleModel.getXlaRuleSourceDataGroup();
        for(XLARuleSourceDataGroup ruleGroup: xlaRuleSourceDataGroup){
            BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos =  ruleGroup.getFieldAliasInfos();
            Collection<Object[]> space = new ArrayList<>(1000);
            String selector = ruleGroup.getSqlPrefix();
            String orderBy = ruleGroup.getKey().getOrderField();

            // Every group queries the same source IDs, each with its own select prefix and order
            // field.
            List<Object> pkIds = singleGenXLADataSource.getSrcIds().stream().collect(Collectors.toList());
            try (DataSet queryDataFromSelector = QueryDataSourceFactory.getQueryDataSource(billEntityName)
                    .queryDataFromSelector(pkIds,selector,orderBy,-1)){
                Iterator<Row> iterator = queryDataFromSelector.iterator();
                while(iterator.hasNext()){
                    // 按规则组-写入内存
                    space.add(WriteMemorySpaceHelper.writeDataToSpace(iterator.next(), fieldAliasInfos));
                    // 每满1000行或读到最后一行时处理一批
                    if(space.size()==1000 || !iterator.hasNext()){
                        // The context wraps the same space list that is cleared below, so its
                        // values are only valid for this batch.
                        SingleXLATaskContext context = new SingleXLATaskContext(requestId, isPreview, currContext, ruleGroup, space, xlaHeadData, xlaLineData);
                        // 重要：生成XLA数据 获取好值
                        new GenerateXLASingleTask(context).generateXLAData();

                        // May write and clear pending line rows once their count passes the
                        // threshold.
                        xlaDataProcessing(context);

                        //重要，需要把内存释放
                        space.clear();
                    }
                }
            } catch (Exception e) {
                // 清除已填充数据
                String err = ExceptionUtils.getExceptionStackTraceMessage(e);
                logger.error("--BuildXLADataServiceImpl--Exception: {}", err);
                reportContext.genStackErrorMessage(e);
                // Pending parameters are discarded and the handle is rolled back and closed here,
                // because the rethrow skips the try-with-resources below and stops any remaining
                // groups.
                xlaLineData.clearSqlParamData();
                xlaHeadData.clearSqlParamData();
                txHandle.markRollback();
                txHandle.close();
                throw e;
            }
        }

        // 写数据到XLA中
        try (txHandle){
            // The inner catch marks rollback before the outer try-with-resources closes the
            // handle.
            try {
                XLABusinessDataCheckUtil.XLADataProcessing(currContext,xlaHeadData,xlaLineData);

                //校验完成
                Set<Long> succIds = new HashSet<>(billIds.size());
                // genBuildXLAResult fills these three sets; each starts with capacity for the
                // number of requested bills.
                Set<Long> xlaSuccIds=new HashSet<>(billIds.size());
                Set<Long> failIds = new HashSet<>(billIds.size());
                // 反向赋值数据，用于返回值
                XLABusinessDataCheckUtil.genBuildXLAResult(xlaHeadData,xlaLineData,currContext.getReportContext(),succIds,failIds,xlaSuccIds);
                // 更新事件/源单状态
                BuildXLADataUtil.doUpdateEventStatus(succIds,failIds,reportContext);

                // Only the bill IDs in succIds are returned; xlaSuccIds is used just for
                // numbering.
                result.addAll(succIds);

                // Numbers are generated only for heads whose IDs are in xlaSuccIds.
                BuildXLADataUtil.generateXLANumber(xlaHeadData,currContext,xlaSuccIds);
                // Lines go in before heads, the same order as the early line writes, which never
                // write heads.
                BaseFlexFieldDao.doInsert(xlaLineData);
                BaseFlexFieldDao.doInsert(xlaHeadData);
            }catch (Exception e){
                txHandle.markRollback();
                reportContext.genStackErrorMessage(e);
                logger.error("--BuildXLADataServiceImpl--Exception: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
        // Reached only when no exception was thrown; the failure paths rethrow before this.
        reportContext.taskToEnd();
        return result;
    }

    /**
     * Pending lines are checked, inserted and cleared once they exceed 100000. The count is only
     * checked after a 1000-row batch, so it can go past the limit by one batch's output. Head rows
     * are never flushed here. The lines go into the transaction that generateXLAData opened.
     */
    private void xlaDataProcessing(SingleXLATaskContext context){
        // 满某个量就写到DB，主要就是节省内存资源
        BaseInsertSqlBuilder xlaLineData = context.getXLALineData();
        // Example: if each source row yields 3 lines, a 1000-row batch adds 3000, so after 34
        // batches the count is 102000 and the lines are written.
        if(xlaLineData.getSqlParamRowCnt()>100000){
            XLABusinessDataCheckUtil.checkAndUpdateXLAData(context);
            BaseFlexFieldDao.doInsert(xlaLineData);
            xlaLineData.clearSqlParamData();
        }
    }

    /**
     * 按单据类型和规则分组，批量生成xla
     * @param billIds 统一事件单据iD
     */
    @Override
    public Collection<Long> generateXLAData(Collection<Long> billIds) {
        // Results from the groups are joined in the order splitEventData returns them.
        List<Long> result = new ArrayList<>();
        // 按单据类型和规则拆分为多组，逐组生成
        List<SingleGenXLADataSource> splitEventData = FahGenerateXLADataDao.splitEventData(billIds);
        // An exception from one group's generation ends this loop and propagates, so later groups
        // are not processed.
        for (SingleGenXLADataSource sg:splitEventData) {
            result.addAll(this.generateXLAData(sg.getBillEntityName(), sg.getRuleId(), sg.getEventIds()));
        }
        return result;
    }

}
