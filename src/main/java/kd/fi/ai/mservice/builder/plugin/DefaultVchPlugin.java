/*
 * Voucher plugin that saves to the "gl_voucher" entity. It supplies bill numbering, voucher and
 * entry saving, and conversion of vouchers to data objects, and passes the remaining methods
 * straight to AbstractVchPlugin. Bill numbers come from the code rule entity named by
 * FahOptimizeControlPanel. Any numbering failure is rethrown as a DapException. Merged GLVoucher
 * groups are converted with toDynamicObjectVoucher before saving, while unmerged vouchers are
 * saved through GLVoucher's ORM entity type.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.util.VoucherSaveHelper;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * 默认凭证插件，基于总账凭证实体
 */
public class DefaultVchPlugin extends AbstractVchPlugin {

    /**
     * Same literal that the inherited getVoucherEntity returns.
     */
    public final static String ENTITY_NAME = "gl_voucher";

    @Override
    public void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super.setVoucherId(entity, tableName, entryTableName, glVouchers, taskContext, taskResult);
    }

    @Override
    public void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
        // The code rule entity is read once and used for both lists, so merged and unmerged
        // vouchers number under the same rule.
        String entityName = FahOptimizeControlPanel.getCodeRuleEntity();
        try {
            // Each list is numbered only when non-empty, so empty lists make no call.
            if (noMergeVouchers.size() > 0) {
                DapBillnoUtil.setGLVoucherBillNo(entityName, noMergeVouchers, taskContext);
            }
            if (mergeVouchers.size() > 0) {
                // Merged vouchers are cast to IVoucher so the same numbering utility serves both
                // lists.
                DapBillnoUtil.setGLVoucherBillNo(entityName, mergeVouchers.stream().map(e -> (IVoucher<?>) e).collect(Collectors.toList()), taskContext);
            }
        } catch (Exception e) {
            String errorMessage = ResManager.loadKDString("会计平台设置暂存凭证编号出错，可能编码规则已经使用完毕。",
                    "DefaultVchPlugin_0", "fi-ai-mservice", new Object[0]);
            throw new DapException(errorMessage, e);
        }
    }

    @Override
    public Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers) {
        // Unmerged vouchers are passed as they are and described by GLVoucher's ORM entity type,
        // not converted to DynamicObject.
        IDataEntityType glVoucherType = OrmUtils.getDataEntityType(GLVoucher.class);
        return SaveServiceHelper.save(glVoucherType, noMergeVouchers.toArray());
    }

    @Override
    public Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers) {
        // Each merged voucher is converted to a DynamicObject, and the platform save result for
        // the array is returned.
        return SaveServiceHelper.save(mergeVouchers.stream().map(e -> e.toDynamicObjectVoucher(taskContext)).collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    @Override
    public DataSet getVoucherDataset(String entity, String join, List<Long> voucherids, ISingleTaskContext taskContext) {
        return super.getVoucherDataset(entity, join, voucherids, taskContext);
    }

    @Override
    public SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds) {
        return super.getSqlBuilder(tableName, allGLVoucherIds);
    }

    @Override
    public void deleteVchEntryByFid(String entryTableName, List<Object[]> params) {
        super.deleteVchEntryByFid(entryTableName, params);
    }

    @Override
    public void deleteVoucherEntry(String entryTableName, List<List<Object[]>> paramsList,ISingleTaskContext taskContext) {
        super.deleteVoucherEntry(entryTableName, paramsList,taskContext);
    }

    @Override
    public OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option,ISingleTaskContext taskContext) {
        return super.executeOperate(operationCode, entity, glVoucherIdsList, option,taskContext);
    }

    @Override
    public void deleteVchBySql(String tableName, List<Object[]> voucherIds,ISingleTaskContext taskContext) {
        super.deleteVchBySql(tableName, voucherIds,taskContext);
    }

    @Override
    public void updateVoucherentry(String entryTableName, List<Object[]> params,ISingleTaskContext taskContext) {
        super.updateVoucherentry(entryTableName, params,taskContext);
    }

    @Override
    public void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext) {
        // Only the map values are saved; the group keys play no part, and the save result is not
        // returned.
        SaveServiceHelper.save(result.values().stream().map(e -> e.toDynamicObjectVoucher(taskContext))
                .collect(Collectors.toList()).toArray(new DynamicObject[0]));
    }

    @Override
    public void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext) {
        // The whole voucher is converted, but only its "entries" collection is saved, under the
        // voucher's org and period.
        DynamicObject glD = v.toDynamicObjectVoucher(taskContext);
        VoucherSaveHelper.saveGLVoucherEntries(v.getOrgId(), v.getPeriodId(), glD.getDynamicObjectCollection("entries"));
    }

    @Override
    public Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext) {
        return super.genarateGlVoucherId(tableName, size, newGlvoucheSize, taskContext);
    }

    @Override
    public void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext) {
        super.setVoucherEntryId(dbRouteKey, voucher, entryTableName, voucherID, seqStart, taskContext);
    }

    @Override
    public void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext) {
        super.updateVoucherEntryId(entryTableName, id, oldID, taskContext);
    }

    @Override
    public DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        // Converts the voucher again on every call and returns only its "entries" collection.
        return glVoucher.toDynamicObjectVoucher(taskContext).getDynamicObjectCollection("entries");
    }

    @Override
    public DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext) {
        return glVoucher.toDynamicObjectVoucher(taskContext);

    }

    @Override
    public DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext) {
        return super.getSubmitVoucherDataset(entity, voucherIds, taskContext);

    }

    @Override
    public DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        // Works for any IVoucher through its own toDynamicObjectVoucher, not only GLVoucher.
        return voucher.toDynamicObjectVoucher(taskContext);
    }

    @Override
    public OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option, ISingleTaskContext taskContext) {
        return super.excuteOperationResult(operationKey, entity, ids, option, taskContext);
    }

    @Override
    public void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext) {
        // Keeps the inherited operation-first delete with its database fallback, which may remove
        // ids from the caller's set.
        super.deleteVoucher(entity, ids, taskContext);
    }

    @Override
    public void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity) {
        super.reyGLVoucherBillNo(vouchers, taskContext, entity);
    }

}
