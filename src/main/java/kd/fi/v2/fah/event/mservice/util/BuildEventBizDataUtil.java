/*
 * Helpers for the business-dimension step of event processing. Events travel as a map from event
 * id to a tuple of event number and a three-state Boolean: null means no dimension was needed,
 * true means creation succeeded, false means it failed. activateDimValAndUpdateStatus1 splits that
 * map into three id lists for DimValueSaveService, and createMessage turns the same map into
 * per-event success or error entries on an OperationResult. The other helpers build the temp-table
 * column layout for a dimension-group type, pick the org-specific custom config with a fallback to
 * key 0L, and list temporary-storage event ids for a request partition.
 */
package kd.fi.v2.fah.event.mservice.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.dim.service.DimValueSaveService;
import kd.fi.v2.fah.meta.BizDataSimpleTableMeta;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpItemDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimTypeCustomCfgDTO;

public class BuildEventBizDataUtil {


    /**
     * 激活维度和更新业务数据状态
     * 激活条件：活动关联的业务数据创建成功
     * 失败条件：活动关联的业务数据创建失败
     *
     * @param eventNumAndBizDataStatus
     * @param transId
     * @param maxDimCnt
     */
    public static void activateDimValAndUpdateStatus1(Map<Long, Tuple<String, Boolean>> eventNumAndBizDataStatus,
                                                      Long transId, int maxDimCnt) {
        //无需创建业务维度的活动
        List<Object> noNeedEvtIds = new LinkedList<>();
        //业务维度创建成功的活动
        List<Object> successEvtIds = new LinkedList<>();
        //业务维度创建失败的活动
        List<Object> failedEvtIds = new LinkedList<>();

        // Each event lands in exactly one of the three lists, decided only by item2 of its tuple.
        for (Map.Entry<Long, Tuple<String, Boolean>> entry : eventNumAndBizDataStatus.entrySet()) {
            // The null test has to come first, because the next branch unboxes item2 and unboxing
            // null would throw NullPointerException.
            if (null == entry.getValue().item2) {
                noNeedEvtIds.add(entry.getKey());
            } else if (entry.getValue().item2) {
                successEvtIds.add(entry.getKey());
            } else {
                failedEvtIds.add(entry.getKey());
            }
        }

        // One service instance gets all three lists; transId and maxDimCnt go only to activation,
        // and the status update uses the id lists alone.
        DimValueSaveService saveService = new DimValueSaveService();

        //激活业务维度
        saveService.activateDimValTmpData(transId, successEvtIds, maxDimCnt);

        //非激活业务维度
        saveService.deactivateDimValTmpData(transId, failedEvtIds);

        //更新业务数据状态
        saveService.updateBizDataStatus(noNeedEvtIds, successEvtIds, failedEvtIds);
    }


    /**
     * 获取业务数据临时表的结构
     *
     * @param dimGrpTypeCfg
     * @param transId
     * @return
     */
    public static BizDataSimpleTableMeta getBizDataSimpleTableMeta(BizDimGrpTypeCfgDTO dimGrpTypeCfg, long transId) {
        // Both the dimension-group type id and the meta key are set to the config id, so the meta
        // is keyed by the group type.
        BizDataSimpleTableMeta bizDataSimpleTableMeta = new BizDataSimpleTableMeta();
        bizDataSimpleTableMeta.setTransId(transId);
        bizDataSimpleTableMeta.setDimGrpTypeId(dimGrpTypeCfg.getId());
        bizDataSimpleTableMeta.setKey(dimGrpTypeCfg.getId());
        // Fixed columns map a logical name to a physical column and are added in this order,
        // before any flex column.
        bizDataSimpleTableMeta.addFixPosColumn("batchId", "ftrans_batch_id");
        bizDataSimpleTableMeta.addFixPosColumn("evtLineId", "evtLineId");
        bizDataSimpleTableMeta.addFixPosColumn("dimcnt", "fdimcnt");
        bizDataSimpleTableMeta.addFixPosColumn("status", "fstatus");
        bizDataSimpleTableMeta.addFixPosColumn("errMsg", "fmsg");
        // The config is iterated over its items, and each item becomes a flex column; the
        // referenced entity number is passed only for BaseProp dimensions and is null for every
        // other data type.
        for (BizDimGrpItemDTO dimGrpItemDTO : dimGrpTypeCfg) {
            bizDataSimpleTableMeta.addFlexColumn(
                    dimGrpItemDTO.getNumber(),
                    dimGrpItemDTO.getAlias(),
                    (Long) dimGrpItemDTO.getId(),
                    dimGrpItemDTO.getDimDataType(),
                    dimGrpItemDTO.getDimDataType() == DataValueTypeEnum.BaseProp ? (String) dimGrpItemDTO.getRefEntityNum() : null,
                    dimGrpItemDTO.getIndex()
            );
        }
        return bizDataSimpleTableMeta;
    }

    /**
     * 创建界面上业务维度消息
     *
     * @param opResult
     * @param eventNumAndBizDataStatus
     */
    public static void createMessage(OperationResult opResult,
                                     Map<Long, Tuple<String, Boolean>> eventNumAndBizDataStatus
    ) {
        // A null map leaves opResult untouched, including its bill count.
        if (null == eventNumAndBizDataStatus) {
            return;
        }
        // The bill count is the total number of events, successful or not.
        opResult.setBillCount(eventNumAndBizDataStatus.size());
        // 构造异常消息
        for (Map.Entry<Long, Tuple<String, Boolean>> entry : eventNumAndBizDataStatus.entrySet()) {
            // Events that needed no dimensions (item2 null) are reported as successes, the same as
            // true.
            if (null == entry.getValue().item2 || entry.getValue().item2) {
                // 成功消息
                opResult.setSuccess(true);

                // setSuccess and setMessage replace earlier values, while success ids and error
                // infos accumulate. For example, entries {1: failed, 2: succeeded} iterated in
                // that order end with success true, one success pk id and one error info.
                opResult.setMessage(String.format(
                        ResManager.loadKDString("%s：创建业务维度成功。", "BuildEventBizDataUtil_3", "fi-ai-mservice", new Object[0]),
                        entry.getValue().item1));

                opResult.addSuccessPkId(entry.getKey());
                opResult.setShowMessage(true);

            } else {
                opResult.setSuccess(false);
                // A failure becomes an Error-level info whose message puts the event number into a
                // localized template and whose pk value is the event id.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Error);
                errorInfo.setMessage(String.format(ResManager.loadKDString("%s：创建业务维度失败。", "BuildEventBizDataUtil_1", "fi-ai-mservice", new Object[0]), entry.getValue().item1));
                errorInfo.setTitle(ResManager.loadKDString("创建业务维度", "BuildEventBizDataUtil_2", "fi-ai-mservice", new Object[0]));
                errorInfo.setPkValue(entry.getKey());
                opResult.addErrorInfo(errorInfo);
                opResult.setShowMessage(true);
            }
        }
    }

    /**
     * 获取维度类型自定义应用
     *
     * @param dimGrpTypeCfg
     * @param orgId
     * @return
     */
    public static BizDimTypeCustomCfgDTO getBizDimTypeCusCfg(BizDimGrpTypeCfgDTO dimGrpTypeCfg, long orgId) {
        // Looks up the config for the exact org first. If orgId 100 has no entry, the entry under
        // 0L is used, and null is returned when neither exists.
        BizDimTypeCustomCfgDTO bizDimTypeCusCfg = dimGrpTypeCfg.getCustOrgLookupIdx().get(orgId);
        if (null == bizDimTypeCusCfg) {
            // The fallback key is the long 0L, which matches the boxed Long keys that the orgId
            // lookup above also uses.
            bizDimTypeCusCfg = dimGrpTypeCfg.getCustOrgLookupIdx().get(0L);
        }
        return bizDimTypeCusCfg;
    }


    /**
     * Returns the ids of event headers for the given request and partition group code whose status
     * is temporary storage, in ascending fid order, or an empty list when none match.
     */
    public static Collection<Long> queryEvtIdsByGrp(Long requestId, Long partitionGrpCode) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select a.fid from t_fah_event_header a", new Object[0]);
        sqlBuilder.append("where a.frequestid = ?", new Object[]{requestId});
        sqlBuilder.append("and a.fpartitiongrpcode = ?", new Object[]{partitionGrpCode});//分区编码
        sqlBuilder.append("and a.fstatus = ?", new Object[]{FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode()});
        sqlBuilder.append(" order by a.fid", new Object[0]);
        List<Long> evtIds = new LinkedList<>();
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = DB.queryDataSet("queryEvtIdsByGrp", FAHCommonConstant.AI, sqlBuilder)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                evtIds.add(row.getLong("fid"));
            }
        }
        return evtIds;
    }
}
