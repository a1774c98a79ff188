/*
 * Declares the work the voucher builder needs done on general-ledger vouchers: giving them ids and
 * numbers, saving plain and merged vouchers and their entries, reading them back as data sets,
 * running platform operations on them, and deleting them. The callers pass in the entity and table
 * names, so one implementation can serve more than one voucher table. Most methods also take the
 * build task's context. The exceptions are the ones that work only on table names, SQL parameters
 * or ids.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * How GL vouchers get their ids and numbers, are saved, run through operations and deleted; the
 * default plug-in works on gl_voucher.
 */
public interface IVchPlugin {

    /**
     * VchPlugProxy passes t_gl_voucher and t_gl_voucherentry as the two table names, and the
     * entity it gets from getVoucherEntity.
     */
    void setVoucherId(String entity, String tableName, String entryTableName, List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult);

    /**
     * Vouchers saved one by one and vouchers merged from several bills are numbered in one call,
     * passed as two separate lists.
     */
    void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext);

    Object[] saveGlvoucher(ISingleTaskContext taskContext, List<IVoucher<?>> noMergeVouchers);

    Object[] saveMergeVouchers(ISingleTaskContext taskContext, List<GLVoucher> mergeVouchers);

    DataSet getSubmitVoucherDataset(String entity, List<Object> voucherIds, ISingleTaskContext taskContext);

    DataSet getVoucherDataset(String entity, String join, List<Long> voucherids, ISingleTaskContext taskContext);

    /**
     * Takes one batch of SQL parameter arrays; deleteVoucherEntry below takes a list of such
     * batches, with the task context.
     */
    void deleteVchEntryByFid(String entryTableName, List<Object[]> params);

    void deleteVoucherEntry(String entryTableName, List<List<Object[]>> paramsList, ISingleTaskContext taskContext);

    OperationResult executeOperate(String operationCode, String entity, List<Object> glVoucherIdsList, OperateOption option, ISingleTaskContext taskContext);

    /**
     * Each Object[] holds the SQL parameters for one statement.
     */
    void deleteVchBySql(String tableName, List<Object[]> voucherIds, ISingleTaskContext taskContext);

    void updateVoucherentry(String entryTableName, List<Object[]> params, ISingleTaskContext taskContext);

    void saveVouchers(Map<GLVoucherGroupKey, GLVoucher> result, ISingleTaskContext taskContext);

    void saveGlvoucherEntry(GLVoucher v, ISingleTaskContext taskContext);

    Long[] genarateGlVoucherId(String tableName, int size, int newGlvoucheSize, ISingleTaskContext taskContext);

    void setVoucherEntryId(String dbRouteKey, IVoucher<?> voucher, String entryTableName, Long voucherID, int seqStart, ISingleTaskContext taskContext);

    void updateVoucherEntryId(String entryTableName, long id, Long oldID, ISingleTaskContext taskContext);

    DynamicObjectCollection getGlVoucherEntry(GLVoucher glVoucher, ISingleTaskContext taskContext);

    DynamicObject getGlvoucherDynamicObject(GLVoucher glVoucher, ISingleTaskContext taskContext);

    SqlBuilder getSqlBuilder(String tableName, Set<Long> allGLVoucherIds);

    DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext);

    OperationResult excuteOperationResult(String operationKey, String entity, Object[] ids, OperateOption option, ISingleTaskContext taskContext);

    void deleteVoucher(String entity, Set<Object> ids, ISingleTaskContext taskContext);

    /**
     * VchPlugProxy passes the code rule entity named by FahOptimizeControlPanel here, not the
     * voucher entity it uses elsewhere.
     */
    void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext, String entity);

    /**
     * VchPlugProxy calls this with null to get the one entity it passes to every other call that
     * needs an entity.
     */
    String getVoucherEntity(Long voucherid);

    /**
     * Chosen by organization and book type rather than by voucher id.
     */
    String getPreviewVoucherEntity(Long orgId, Long booktypeId);
}
