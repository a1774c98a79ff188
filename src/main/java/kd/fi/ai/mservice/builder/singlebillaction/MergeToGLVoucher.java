/*
 * Turns one business voucher into rows of a GL voucher, held in the task result's map under a
 * GLVoucherGroupKey. The first business voucher to reach a key creates that GL voucher. DoAction
 * does this for the current bill unless its GL flag is set, and BuildGLVoucherAction calls Merge
 * directly for loaded vouchers, so both share one map and one grouping. After the rows are
 * appended, the entry group keys are rebuilt with a UnionGLVoucherHelper, and the business
 * voucher's guid is mapped to the GL voucher's guid.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.util.List;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.util.BuildVoucherUtils;

/**
 * Puts the bill's business voucher into the GL voucher of its group, made when the task has none:
 * vouchers of one book, org, period, booked date, voucher type and template share one when their
 * union key is the same. The union key is the bill itself for a template of single vouchers, else
 * the value of the template's union key formula on the bill. Which GL voucher each business
 * voucher went into is kept in the book result. Like entries are merged into one, on every path
 * that makes GL vouchers from business vouchers.
 */
public class MergeToGLVoucher extends AbstractSingleBillAction {

    public MergeToGLVoucher(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        if (!billResult.isSkipBuildGLVch()) {
            Merge(billResult.getNewBizVoucher());
        }
    }

    /**
     * Puts a business voucher of the task's bills into the GL voucher of its group.
     */
    public void Merge(BizVoucher bizVoucher) {
        VCHTemplate template = taskContext.getTemplate();
        // Boxed as a Long once, so the group key and the new header hold the same value.
        Long templateId = Long.valueOf(bizVoucher.getTemplateId());
        // With a Single template the union key is the bill id, so vouchers of two bills differ in
        // this key even when the other six values match.
        GLVoucherGroupKey groupKey = new GLVoucherGroupKey(bizVoucher.getBookId(), bizVoucher.getOrgId(), bizVoucher.getPeriodId(),
                bizVoucher.getBookedDate(), bizVoucher.getVchTypeId(), templateId, unionKey(bizVoucher));
        GLVoucher glVoucher = taskResult.getNewGLVouchers().get(groupKey);
        // The header is copied only from the first business voucher of a group. Later vouchers
        // change only attachments, rows and totals, so the source bill, description, creator and
        // business date stay those of the first.
        if (glVoucher == null) {
            glVoucher = new GLVoucher();
            glVoucher.setId(0L);
            glVoucher.setTmpGuid(UUID.randomUUID().toString());
            glVoucher.setGroupKey(groupKey);
            glVoucher.setUnionType(template.getUnionType());
            glVoucher.setBookId(bizVoucher.getBookId());
            glVoucher.setBookTypeId(bizVoucher.getBookTypeId());
            glVoucher.setOrgId(bizVoucher.getOrgId());
            glVoucher.setPeriodId(bizVoucher.getPeriodId());
            glVoucher.setVoucherTypeId(bizVoucher.getVchTypeId());
            glVoucher.setBookedDate(bizVoucher.getBookedDate());
            glVoucher.setBizDate(bizVoucher.getBizDate());
            glVoucher.setCreatorId(bizVoucher.getCreatorId());
            // The local currency comes from the task's book, not from the business voucher.
            glVoucher.setLocalCurId(taskContext.getBookInfo().getCyId());
            glVoucher.setSourceBill(bizVoucher.getSourceBill());
            glVoucher.setSourceBillId(bizVoucher.getSourceBillId());
            glVoucher.setSourceBillNo(bizVoucher.getSourceBillNo());
            glVoucher.setTemplateId(templateId);
            glVoucher.setIssubmit(bizVoucher.getIssubmit());
            glVoucher.setDescription(bizVoucher.getVdescription());
            taskResult.getNewGLVouchers().put(groupKey, glVoucher);
        }
        // Attachments add up across the group: vouchers with 2 and 3 give 5.
        glVoucher.setAttachments(glVoucher.getAttachments() + bizVoucher.getAttachments());
        // Each row is appended as a new GL row with its amounts unchanged. The header totals add
        // each row's local debit and credit, so a row of 100 debit raises the debit total by 100.
        for (BizVoucherEntry row : bizVoucher.getEntryRows()) {
            GLVoucherEntry glRow = new GLVoucherEntry();
            glRow.setAccountId(row.getAccountId());
            glRow.setCurrencyId(row.getOriCurrencyId());
            glRow.setMeasureUnitId(row.getUnitId());
            glRow.setAssgrpId(row.getAssgrpId());
            glRow.setOriginalDebit(row.getOriDebit());
            glRow.setOriginalCredit(row.getOriCredit());
            glRow.setLocalDebit(row.getLocalDebit());
            glRow.setLocalCredit(row.getLocalCredit());
            glRow.setLocalExchangeRate(row.getLocalExchangeRate());
            glRow.setQuantity(row.getQty());
            glRow.setPrice(row.getPrice());
            glRow.setMaincfitemId(row.getMaincfitemID());
            glRow.setMaincfassgrpId(row.getMaincfassgrp());
            glRow.setMaincfamount(row.getMaincfamount());
            glRow.setSuppcfitemId(row.getSupcfitemID());
            glRow.setSuppcfamount(row.getSupcfamount());
            glRow.setDescription(row.getDescription());
            glRow.setBusinessNum(row.getBusinessNum());
            glRow.setExpireDate(row.getExpireDate());
            glVoucher.getEntryRows().add(glRow);
            glVoucher.setDebitlocamount(glVoucher.getDebitlocamount().add(row.getLocalDebit()));
            glVoucher.setCreditlocamount(glVoucher.getCreditlocamount().add(row.getLocalCredit()));
        }
        // Called after the rows are appended, with the whole GL voucher and a helper built on the
        // template's entry merge option.
        BuildVoucherUtils.rebuildEntryGroupKey(glVoucher, new UnionGLVoucherHelper(taskContext.getBookInfo(), template.getEntryMergeOption()));
        // Several business vouchers can map to the same GL guid, one per business voucher guid.
        taskResult.getBookResult().getBizGroupToGlMap().put(bizVoucher.getTmpGuid(), glVoucher.getTmpGuid());
    }

    private String unionKey(BizVoucher bizVoucher) {
        // The string id is used when set, matching the varchar case in BuildVoucherHeader. It is
        // also the key into getSourceRows, so its type must equal that of the map's keys for a row
        // lookup to hit.
        Object billId = bizVoucher.getStrSourceBillId() != null ? bizVoucher.getStrSourceBillId() : bizVoucher.getSourceBillId();
        if (taskContext.getTemplate().getUnionType() == GLVoucherUnionType.Single) {
            return String.valueOf(billId);
        }
        // Entities are tried in the map's iteration order. The first with rows of the bill
        // decides, with the union key handle evaluated on its first row.
        for (SelectedSourceEntity entity : taskResult.getSelectedEntities().values()) {
            List<DynamicObject> rows = entity.getSourceRows().get(billId);
            if (rows != null && !rows.isEmpty()) {
                Object key = taskResult.getSourceBillCompiler().getUnionKeyGetHandle().GetValue(entity.getFldProperties(), rows.get(0), null);
                // A null key becomes the text "null" here.
                return String.valueOf(key);
            }
        }
        // A bill with rows in no selected entity falls back to this same key, so such bills share
        // a GL voucher when the other key parts match.
        return "";
    }
}
