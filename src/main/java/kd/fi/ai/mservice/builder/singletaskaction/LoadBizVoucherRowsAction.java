/*
 * Finds a book's business vouchers built earlier for the task's source bills that are not yet in a
 * GL voucher, and groups them by source bill id in the task result. The ids come from the
 * context's history list, or from a query on ai_bizvoucher when that list is empty. The bill id of
 * each voucher comes from the handle that InitTaskVariableAction sets.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * 加载源单已生成、尚未生成总账凭证的业务凭证，由它们生成总账凭证
 */
public class LoadBizVoucherRowsAction extends AbstractSingleTaskAction {

    public LoadBizVoucherRowsAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("加载未生成总账凭证的业务凭证", "LoadBizVoucherRowsAction_0", "fi-ai-mservice"));
        // Copied into a new list, so the context's own list is left as it is.
        List<Object> ids = new ArrayList<>(taskContext.getHistBizVchIds());
        if (ids.isEmpty()) {
            ids = QueryServiceHelper.queryPrimaryKeys("ai_bizvoucher", new QFilter[]{
                    new QFilter("bookid", "=", taskContext.getBookInfo().getBookId()),
                    new QFilter("sourcebill", "=", taskContext.getSourceBill().getEntityNumber()),
                    new QFilter("sourcebillid", "in", taskContext.getSrcBillIds()), new QFilter("glvoucherid", "=", 0L)}, null, -1);
        }
        for (Object item : BusinessDataServiceHelper.load(ids.toArray(), OrmUtils.getDataEntityType(BizVoucher.class))) {
            BizVoucher bizVoucher = (BizVoucher) item;
            // Ids from the history list were not filtered on glvoucherid, so vouchers already
            // linked to a GL voucher are skipped here.
            if (bizVoucher.getGlVoucherId() != 0L) {
                continue;
            }
            // This guid is what MergeBookTasksResult looks up in the book's group map to tell
            // whether the voucher went into a GL voucher.
            bizVoucher.setTmpGuid(UUID.randomUUID().toString());
            Object billId = taskResult.getSrcBillIdGetHandle().GetBillId(bizVoucher);
            taskResult.getHistBizVouchers().computeIfAbsent(billId, k -> new ArrayList<>()).add(bizVoucher);
            // Marks the bill as needing a build, so later steps read its rows.
            taskResult.getSrcBillIdsNeedBuild().add(billId);
        }
        // Counts source bills, not vouchers: the map holds one key per bill id.
        WriteInfoLog(String.format(ResManager.loadKDString("共加载%s张源单的业务凭证", "LoadBizVoucherRowsAction_1", "fi-ai-mservice"),
                taskResult.getHistBizVouchers().size()));
    }
}
