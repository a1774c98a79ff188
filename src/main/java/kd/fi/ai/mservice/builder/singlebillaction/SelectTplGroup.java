/*
 * Walks the template's groups and their entries in order, passing over entries that failed to
 * compile or are not in use. For each remaining entry it looks up the bill's rows in the selected
 * source entity that the entry reads. The first entry with rows sets the bill result's group
 * compiler and the bill context's head row, field properties and bill number, which
 * InitBillVariable and BuildVoucherHeader read later. If no entry matches, an error is reported
 * and both skip flags are set.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * Chooses the entry group of the template that builds the bill's voucher: the first with an entry
 * that has rows of the bill. The first of those rows gives the voucher header's values and the
 * bill number. A bill without rows is passed over and reported.
 */
public class SelectTplGroup extends AbstractSingleBillAction {

    public SelectTplGroup(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        for (TplGroupCompiler groupCompiler : taskResult.getTplCompiler().getTplGroupCompilers()) {
            for (TplEntryCompiler entryCompiler : groupCompiler.getTplEntryCompilers()) {
                if (entryCompiler.isCompileError() || !entryCompiler.getVchTempEntry().getIsuse()) {
                    continue;
                }
                SelectedSourceEntity entity = taskResult.getSelectedEntities()
                        .get(entryCompiler.getSourceEntityKey(entryCompiler, taskResult.getTplCompiler().getVchTemplate()));
                // An entry whose source entity was not selected, or which has no rows for this
                // bill, is passed over rather than failing.
                List<DynamicObject> rows = entity == null ? null : entity.getSourceRows().get(billContext.getSrcBillId());
                if (rows != null && !rows.isEmpty()) {
                    billResult.setTplGroupCompiler(groupCompiler);
                    billContext.setHeadRow(rows.get(0), entity.getFldProperties());
                    // The bill-number field is named from the source entity type's name. Its value
                    // on the first row becomes the bill number, and a null value stays null.
                    Object billNo = entity.getFldProperties().get(DapBuildVoucherCommonUtil.getBillNoFormBill(taskContext.getSrcEntityType().getName()))
                            .getValueFast(rows.get(0));
                    billContext.setSrcBillNo(billNo == null ? null : billNo.toString());
                    return;
                }
            }
        }
        // Reached only when no compiled, in-use entry of any group has rows for the bill.
        String message = ResManager.loadKDString("单据没有凭证模板分录取数的数据行，不生成凭证。", "SelectTplGroup_0", "fi-ai-mservice");
        WriteReportDetail(VoucherCheckItem.Bill, VoucherErrLevel.Error, message);
        WriteWarnLog(message);
        billResult.setSkipBuildBizVch(true);
        billResult.setSkipBuildGLVch(true);
    }
}
