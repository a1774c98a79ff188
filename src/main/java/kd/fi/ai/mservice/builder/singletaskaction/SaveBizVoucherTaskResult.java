/*
 * Saves the book's new business vouchers in a new transaction, with no GL voucher link. Ids come
 * from the T_AI_BizVoucher sequence on the gl_voucher route, then entry ids and numbers are set.
 * When the source bill is not multi-DAP, the vouchers marked for deletion are removed. Each
 * voucher is reported as a success, all are saved, and the report is written.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.dap.DapBillnoUtil;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.service.helper.VchPluginUtil;

/**
 * 只生成业务凭证的账簿：保存业务凭证（不关联总账凭证），以后由它们生成总账凭证
 */
public class SaveBizVoucherTaskResult extends AbstractSingleTaskAction {

    public SaveBizVoucherTaskResult(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("保存账簿下生成的业务凭证", "SaveBizVoucherTaskResult_0", "fi-ai-mservice"));
        List<BizVoucher> bizVouchers = new ArrayList<>(taskResult.getBookResult().getNewBizVouchers().values());
        // Holds the same objects as bizVouchers, so ids set through one list show in the other.
        List<IVoucher<?>> vouchers = new ArrayList<>(bizVouchers);
        String route = SourceBillHelper.getMainEntityType("gl_voucher").getDBRouteKey();
        SequenceReader reader = new SequenceReader(DBRoute.of(route));
        // One sequence value per voucher, in list order; with no vouchers the array is empty and
        // nothing is set.
        Long[] ids = reader.getSequences(new Long[bizVouchers.size()], "T_AI_BizVoucher", bizVouchers.size());
        List<DynamicObject> toSave = new ArrayList<>(bizVouchers.size());
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (int i = 0; i < ids.length; i++) {
                    bizVouchers.get(i).setId(ids[i]);
                    // Zero marks the voucher as not yet in a GL voucher, which is what
                    // LoadBizVoucherRowsAction later selects on.
                    bizVouchers.get(i).setGlVoucherId(0L);
                }
                VchPluginUtil.setVoucherEntryId(route, vouchers, "T_AI_BizVoucherEntry", taskContext);
                if (taskContext.isEnableBizVoucherByOrg() && !taskContext.isPreBuild()) {
                    DapBillnoUtil.SetGLVoucherBillNo(vouchers, taskContext);
                } else {
                    // Without bill-number rules, the number is the id as text: id 1001 gives
                    // number "1001".
                    vouchers.forEach(v -> v.setNumber(Long.toString(v.getId())));
                }
                if (!taskContext.getSourceBill().isMultiDap() && !taskResult.getBookResult().getDelBizVoucherIds().isEmpty()) {
                    DeleteServiceHelper.delete(OrmUtils.getDataEntityType(BizVoucher.class), taskResult.getBookResult().getDelBizVoucherIds().toArray());
                }
                for (BizVoucher bizVoucher : bizVouchers) {
                    toSave.add(bizVoucher.toDynamicObjectVoucher(taskContext));
                    context.getReporter().AddSuccessReport(taskContext.getBookInfo(), taskContext.getSourceBill(),
                            taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher), bizVoucher.getSourceBillNo(), bizVoucher.getTemplateId(),
                            bizVoucher.getId(), 0L, null, bizVoucher.getNumber(), taskContext.getBuildType(),
                            taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
                }
                if (!toSave.isEmpty()) {
                    SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                }
                context.getReporter().SaveReoprt(route);
                if (taskContext.isPreBuild()) {
                    // A pre-build saves inside the transaction and then discards it, so nothing
                    // stays in the database.
                    tx.markRollback();
                }
            } catch (Throwable ex) {
                // Any failure rolls the whole transaction back, is logged, and is thrown again.
                tx.markRollback();
                WriteErrorLog(ex);
                throw ex;
            }
        }
        // In a pre-build this counts vouchers whose save was rolled back.
        WriteInfoLog(String.format(ResManager.loadKDString("业务凭证保存完毕，共保存%s张业务凭证", "SaveBizVoucherTaskResult_1", "fi-ai-mservice"), toSave.size()));
    }
}
