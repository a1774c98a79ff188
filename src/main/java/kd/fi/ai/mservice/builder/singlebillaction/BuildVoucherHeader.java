/*
 * Makes sure the bill's result holds a business voucher with a temporary guid, and then records a
 * tracker for the bill, keyed by its source bill id. When earlier steps left no voucher, a new
 * header is built. It is filled from the task's book and from the template compiler's handles,
 * evaluated on the bill's head row and field properties. It also takes the dates and bill number
 * that earlier steps put on the bill context. A voucher taken from the middle table keeps its
 * fields and only gets a guid if it lacked one.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.VarcharProp;
import kd.fi.ai.DapTracker;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * Builds the header of the bill's business voucher from the book, the bill and the template's
 * header settings (a voucher kept in the middle table stays as it is), and the bill's tracker to
 * the voucher.
 */
public class BuildVoucherHeader extends AbstractSingleBillAction {

    public BuildVoucherHeader(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        if (voucher == null) {
            voucher = buildVoucher();
            billResult.setNewBizVoucher(voucher);
        } else if (voucher.getTmpGuid() == null) {
            voucher.setTmpGuid(UUID.randomUUID().toString());
        }
        // The tracker is filled from the voucher in both branches, so a kept voucher's values
        // reach the tracker rather than the current book's.
        DapTracker tracker = new DapTracker();
        tracker.setBilltype(voucher.getSourceBill());
        tracker.setSourcebillid(voucher.getSourceBillId());
        tracker.setOrgid(voucher.getOrgId());
        tracker.setPeriodid(voucher.getPeriodId());
        tracker.setBooktypeid(voucher.getBookTypeId());
        tracker.setCreatedate(voucher.getCreateTime());
        tracker.setVchtemplateid(voucher.getTemplateId());
        // The operation and re-operation come from the task context, not from the voucher.
        tracker.setOper(taskContext.getOpr());
        tracker.setReoper(taskContext.getReOper());
        billResult.getDapTrackers().put(billContext.getSrcBillId(), tracker);
    }

    private BizVoucher buildVoucher() {
        AcctBookInfo book = taskContext.getBookInfo();
        TplCompiler tplCompiler = taskResult.getTplCompiler();
        Map<String, DynamicProperty> fldProperties = billContext.getHeadFldProperties();
        DynamicObject headRow = billContext.getHeadRow();
        Object billId = billContext.getSrcBillId();
        BizVoucher voucher = new BizVoucher();
        // Id is 0 here, so the random guid is what tells this voucher apart within the task, for
        // example as the key of the biz-to-GL map.
        voucher.setId(0L);
        voucher.setTmpGuid(UUID.randomUUID().toString());
        voucher.setBookId(book.getBookId());
        voucher.setBookTypeId(book.getBookTypeId());
        voucher.setOrgId(book.getAcctOrgId());
        voucher.setPeriodId(book.getSelectPeriodId());
        voucher.setSourceBill(taskContext.getSourceBill().getEntityNumber());
        // A varchar primary key keeps the id as a string; any other key is parsed as a long. An id
        // "1001" becomes sourceBillId 1001L, and a non-numeric id throws NumberFormatException
        // here.
        if (taskContext.getSrcEntityType().getPrimaryKey() instanceof VarcharProp) {
            voucher.setStrSourceBillId(billId.toString());
        } else {
            voucher.setSourceBillId(Long.valueOf(billId.toString()));
        }
        voucher.setSourceBillNo(billContext.getSrcBillNo());
        voucher.setTemplateId(taskContext.getTemplate().getId());
        // The voucher type comes from the template's voucher type handle, evaluated on the head
        // row.
        voucher.setVchTypeId(tplCompiler.getVchTypeGetHandle().GetVchFldValue(fldProperties, headRow, null));
        // The creator handle's value goes through the converter with 0L passed as the default.
        voucher.setCreatorId(ObjectConverterFactory.getLong(tplCompiler.getVchCreatorGetHandle().getValueMode().GetValue(fldProperties, headRow, null), 0L));
        voucher.setBookedDate(billContext.getBookedDate());
        voucher.setBizDate(billContext.getBizDate());
        voucher.setCreateTime(new Date());
        // Attachment counts are keyed by the bill id as a string; a bill absent from the map gets
        // 0.
        Integer attachments = taskContext.getAttachmentCount().get(billId.toString());
        voucher.setAttachments(attachments == null ? 0 : attachments);
        voucher.setIssubmit(taskContext.getTemplate().isSubmit());
        // A null reference leaves the description null rather than the text "null".
        Object reference = tplCompiler.getReferenceGetHandle().GetValue(fldProperties, headRow, null);
        voucher.setVdescription(reference == null ? null : reference.toString());
        return voucher;
    }
}
