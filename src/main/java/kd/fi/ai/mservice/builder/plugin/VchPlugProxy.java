/*
 * Static entry point that the build steps use for voucher work. Every call goes to one
 * DefaultVchPlugin, created when the class loads. The proxy fills in what callers leave out: the
 * voucher entity, asked from the plug-in on each call; the fixed voucher and entry table names;
 * and, for renumbering, the code rule entity. Some calls put their arguments in a different order
 * on the way, because the proxy takes the task context first and the plug-in takes it last.
 */
package kd.fi.ai.mservice.builder.plugin;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;

/**
 * The voucher plug-in of the builder: the default one, on gl_voucher.
 */
public class VchPlugProxy {

    /**
     * A static instance, so it is shared by every task in the process, along with any state it
     * keeps.
     */
    private static final IVchPlugin PLUGIN = new DefaultVchPlugin();

    /**
     * Passing null names no particular voucher; the entity that comes back is used by every method
     * below that needs one. It is asked for again on each call rather than kept.
     */
    private static String entity() {
        return PLUGIN.getVoucherEntity(null);
    }

    public static void setVoucherId(List<IVoucher<?>> glVouchers, ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        PLUGIN.setVoucherId(entity(), "t_gl_voucher", "t_gl_voucherentry", glVouchers, taskContext, taskResult);
    }

    public static void setGlvoucherBillNo(List<IVoucher<?>> noMergeVouchers, List<GLVoucher> mergeVouchers, ISingleTaskContext taskContext) {
        PLUGIN.setGlvoucherBillNo(noMergeVouchers, mergeVouchers, taskContext);
    }

    public static void reyGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        // Numbering uses the code rule entity, not entity().
        PLUGIN.reyGLVoucherBillNo(vouchers, taskContext, FahOptimizeControlPanel.getCodeRuleEntity());
    }

    public static Object[] saveGlvoucher(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        return PLUGIN.saveGlvoucher(taskContext, vouchers);
    }

    public static DynamicObject genVoucherDynamicObject(IVoucher<?> voucher, ISingleTaskContext taskContext) {
        return PLUGIN.genVoucherDynamicObject(voucher, taskContext);
    }

    public static OperationResult excuteOperationResult(ISingleTaskContext taskContext, String operationKey, Object[] ids, OperateOption option) {
        return PLUGIN.excuteOperationResult(operationKey, entity(), ids, option, taskContext);
    }

    public static void deleteVoucher(ISingleTaskContext taskContext, Set<Object> ids) {
        PLUGIN.deleteVoucher(entity(), ids, taskContext);
    }

    public static DataSet getSubmitVoucherDataset(List<Object> voucherIds, ISingleTaskContext taskContext) {
        return PLUGIN.getSubmitVoucherDataset(entity(), voucherIds, taskContext);
    }

    public static DataSet getVoucherDataset(String join, List<Long> voucherIds, ISingleTaskContext taskContext) {
        return PLUGIN.getVoucherDataset(entity(), join, voucherIds, taskContext);
    }

    public static String getVoucherEntity(Long voucherId) {
        return PLUGIN.getVoucherEntity(voucherId);
    }

    public static String getPreviewVoucherEntity(Long orgId, Long bookTypeId) {
        return PLUGIN.getPreviewVoucherEntity(orgId, bookTypeId);
    }
}
