/*
 * Base IVchPlugin implementation. It assigns voucher and entry ids from database sequences,
 * queries saved vouchers, runs platform operations, and removes or re-links voucher rows by batch
 * SQL on the "gl" route. Its save and conversion methods return null or do nothing here;
 * DefaultVchPlugin overrides them with saves against the voucher entity. Voucher deletion tries
 * the platform "delete" operation first. For ids that operation did not remove, it then deletes
 * directly and clears the related business-voucher and tracker rows.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.service.helper.VchPluginUtil;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.bd.service.voucher.TempVoucherService;
import kd.fi.bd.util.filter.QFilterBuilder;

/**
 * 凭证插件的基础实现
 *
 */
public class AbstractVchPlugin implements IVchPlugin {

    private static Log logger = LogFactory.getLog(AbstractVchPlugin.class);

    @Override
    public void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        MainEntityType glMainEntityType = SourceBillHelper.getMainEntityType(entity);
        String dbRouteKey = glMainEntityType.getDBRouteKey();
        VchPluginUtil.setVoucherId(dbRouteKey, glVouchers, tableName, taskContext);
        VchPluginUtil.setVoucherEntryId(dbRouteKey, glVouchers, entryTableName, taskContext);
        VchPluginUtil.setAllGLVoucherId(taskResult);
    }

    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {

    }

    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        return null;
    }

    @Override
    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        return null;
    }

    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        // Returns id and billno only for the given ids whose billstatus is "B".
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", entity, "id,billno",
                new QFilter[]{new QFilter("id", "in", voucherIds), new QFilter("billstatus", "=", "B")}, null);
    }

    @Override
    public DataSet getVoucherDataset(String entity, String join, List<Long> voucherids, ISingleTaskContext taskContext) {
        // join is used as the selected field list, filtered to the given voucher ids.
        return QueryServiceHelper.queryDataSet("kd.fi.ai.mservice.builder.singletaskaction.SaveBookTasksResult", entity, join,
                new QFilter("id", "in", voucherids).toArray(), null);

    }

    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        // Each params element holds one fid and produces one delete in the batch. The table name
        // is concatenated into the SQL as given.
        DB.executeBatch(DBRoute.of("gl"), "delete from " + entryTableName + " where fid = ?", params);
    }

    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> paramsList, ISingleTaskContext taskContext) {
        // Each inner list runs as its own batch. Every array is ordered fid, then fentryid, to
        // match the placeholders.
        String sql = "delete from " + entryTableName + " where fid=? and fentryid = ?";
        paramsList.forEach(e -> DB.executeBatch(DBRoute.of("gl"), sql, e));
    }

    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option, ISingleTaskContext taskContext) {
        return OperationServiceHelper.executeOperate(operationCode, entity, glVoucherIdsList.toArray(), option);
    }

    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext) {
        String sql = "delete from " + tableName + " where fid = ?";
        DB.executeBatch(DBRoute.of("gl"), sql, voucherIds);
    }

    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext) {
        // Each array is ordered new fid, then old fid: {5, 9} moves all entries of voucher 9 to
        // voucher 5.
        String sql = "update " + entryTableName + " set fid=? where fid=?";
        DB.executeBatch(DBRoute.of("gl"), sql, params);
    }

    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {

    }

    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {

    }

    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        // Header ids always come from the "gl" route. getSequences is given an array of length
        // size and a count of newGlvoucheSize for tableName.
        SequenceReader glReader = new SequenceReader(new DBRoute("gl"));
        return glReader.getSequences(new Long[size], tableName, newGlvoucheSize);
    }

    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext) {
        // The copy lets entry ids be assigned by index once the batch of ids returns.
        List<IVoucherEntry> allRows = new ArrayList<>(voucher.getEntryRows());
        // set fid to all entries
        int seq = seqStart;
        // Every row gets voucherID as its fid and consecutive seqs from seqStart: seqStart 1 with
        // three rows gives 1, 2, 3.
        for (IVoucherEntry row : voucher.getEntryRows()) {
            row.setSeq(seq);
            row.setId(voucherID);
            seq++;
        }
        // With no rows, no sequence request is made.
        if (allRows.isEmpty())
            return;
        SequenceReader sReader = new SequenceReader(new DBRoute(dbRouteKey));
        // One sequence request on the caller's route fetches one entry id per row. Ids are paired
        // with rows by position.
        Long[] entryIds = sReader.getSequences(new Long[allRows.size()], entryTableName, allRows.size());
        for (int i = 0; i < entryIds.length; i++) {
            allRows.get(i).setEntryId(entryIds[i]);
        }
    }

    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        // A single update re-points every entry of oldID to id.
        DB.update(DBRoute.of("gl"), "update " + entryTableName + " set fid = ? where fid = ?", new Object[]{id, oldID});
    }

    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return null;
    }

    @Override
    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return null;
    }

    @Override
    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds) {
        SqlBuilder sbd = new SqlBuilder();
        // Builds "select fid from <table> where fid in (...)" from the given ids.
        sbd.append("select fid from ").append(tableName).append(" where ").appendIn("fid", new ArrayList<>(allGLVoucherIds));
        return sbd;
    }

    @Override
    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        return null;
    }

    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option, ISingleTaskContext taskContext) {
        return OperationServiceHelper.executeOperate(operationKey, entity, ids, option);
    }

    /**
     * 通过删除操作删除凭证，如果删除失败调用DeleteServiceHelper.delete
     */
    @Override
    public void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext) {
        OperateOption operateOption = BuildVoucherUtils.createDeleteVoucherOpt();
        // Marks this delete operation as the first one through the isFirstOperation variable.
        operateOption.setVariableValue("isFirstOperation", "true");

        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                entity, ids.toArray(), operateOption);

        // Only ids the operation reports as deleted are counted and logged here.
        int size = operationResult.getSuccessPkIds().size();
        logger.info(String.format("通过删除操作删除的记录有---%s---条", size));

        // On failure, ids the operation did delete are removed from the caller's set. The fallback
        // therefore touches only the rest, and the caller sees the reduced set.
        if (!operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (successPkIds != null && !successPkIds.isEmpty()) {
                for (Object successPkId : successPkIds) {
                    ids.remove(successPkId);
                }
            }
            if (!ids.isEmpty()) {
                size = DeleteServiceHelper.delete(entity, new QFilter("id", "in", ids).toArray());
                TempVoucherService.deleteByIds(ids.toArray(new Long[0]));
                logger.info(String.format("通过数据库删除的记录有---%s---条", size));
                // One placeholder list sized to the remaining ids is shared by the four statements
                // below, each bound to the same id array.
                String joinIds = QFilterBuilder.buildSQLParamHolder(ids.size());
                logger.info("开始删除失败的业务凭证");
                // Entry rows are deleted before their headers because the subquery finds entry
                // fids through headers that must still exist.
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucherentry where fid in (select fid from t_ai_bizvoucher " +
                        "where fglvoucherid in " + joinIds + ")", ids.toArray());
                DB.execute(DBRoute.of("gl"), "delete from t_ai_bizvoucher where fglvoucherid in " + joinIds, ids.toArray());

                logger.info("开始删除失败的DAP关系");
                // Tracker entries go before tracker headers for the same reason as the
                // business-voucher rows above.
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptrackerentry where fid in (select fid from t_ai_daptracker " +
                        "where fvoucherid in " + joinIds + ")", ids.toArray());
                DB.execute(DBRoute.of("gl"), "delete from t_ai_daptracker where fvoucherid in " + joinIds, ids.toArray());
                logger.info(String.format("总记录有---%s---条", ids.size()));
            }
        }
    }

    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity) {
        // 二次合并时回收凭证编号
        logger.info("二次合并回收断号");
        Map<Long, IVoucher> dyVoucherMap = new HashMap<>();
        // Converts the vouchers to data objects of the given entity. Returns early when nothing
        // converts.
        List<DynamicObject> glVouchers = DapBillnoUtil.convertToDynamicObject(entity, vouchers, taskContext, dyVoucherMap);
        if (glVouchers == null || glVouchers.isEmpty())
            return;
        ICodeRuleService crservice = ServiceFactory.getService(ICodeRuleService.class);
        // Each voucher's billno is recycled through the code rule service under that voucher's org
        // id.
        glVouchers.stream().forEach(v -> crservice.recycleNumber(entity, v, v.getString("org_id"), v.getString("billno")));
    }

    @Override
    public String getVoucherEntity(Long voucherid) {
        // Ignores voucherid and returns "gl_voucher" for any id.
        return "gl_voucher";
    }

    @Override
    public String getPreviewVoucherEntity(Long orgId, Long booktypeId) {
        // Returns "ai_previewvoucher" whatever org and book type are passed.
        return "ai_previewvoucher";
    }

}
