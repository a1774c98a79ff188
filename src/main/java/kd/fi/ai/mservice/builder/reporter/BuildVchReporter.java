/*
 * Build steps add report lines through AddErrorReport and AddSuccessReport. Each line becomes an
 * ai_buildreport object at once and is held in memory until SaveReoprt saves them all in one call
 * and clears the list. BeginTask sets the transaction id stamped on each line. Lines made before
 * it is called carry a null id, as happens with DapReportUtil. Before the save, reMoveSuccReport
 * can drop the pending success lines of given bills.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;

/**
 * Collects the report lines of a build task as ai_buildreport objects, each with the run's
 * transaction id, and saves them on SaveReoprt.
 */
public class BuildVchReporter implements IBuildVchReporter {

    /**
     * Lines waiting to be saved. SaveReoprt clears the list only after its save call returns, so
     * if the save throws, the lines stay here.
     */
    private final List<DynamicObject> lines = new ArrayList<>();
    private String transId;

    @Override
    public void BeginTask(ISingleTaskContext taskContext) {
        this.transId = taskContext.getBuildVchContext().getTransId();
    }

    /**
     * A null book, bill info or bill id leaves that column empty. The bill id is stored as text,
     * which reMoveSuccReport relies on when it matches lines. Every line is stamped with the time
     * it was made.
     */
    private DynamicObject newLine(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            String buildType, String buildVoucherType) {
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
        line.set("transid", transId);
        line.set("bookid", book == null ? null : book.getBookId());
        line.set("billtype", sourceBill == null ? null : sourceBill.getEntityNumber());
        line.set("sourcebillid", billId == null ? null : billId.toString());
        line.set("sourcebillno", billNo);
        line.set("vchtemplateid", tplId);
        line.set("buildtype", buildType);
        line.set("buildvouchertype", buildVoucherType);
        line.set("createtime", new Date());
        lines.add(line);
        return line;
    }

    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            VoucherCheckItem checkItem, VoucherErrLevel errLevel, String msg, String buildType, String buildVoucherType) {
        DynamicObject line = newLine(book, sourceBill, billId, billNo, tplId, buildType, buildVoucherType);
        // The check item and error level are stored by their enum names; a null for either throws
        // here.
        line.set("checkitem", checkItem.name());
        line.set("errlevel", errLevel.name());
        line.set("message", msg);
    }

    @Override
    public void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> msg, String buildType, String buildVoucherType) {
        // The supplier is called at once, so the message is built even if the line is later
        // dropped.
        AddErrorReport(book, sourceBill, billId, billNo, tplId, checkItem, errLevel, msg.get(), buildType, buildVoucherType);
    }

    @Override
    public void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            Long bizVoucherId, Long glVoucherId, String glVoucherNo, String bizVoucherNo, String buildType, String buildVoucherType) {
        DynamicObject line = newLine(book, sourceBill, billId, billNo, tplId, buildType, buildVoucherType);
        // Only success lines set this flag; reMoveSuccReport uses it to tell them apart from error
        // lines.
        line.set("success", true);
        line.set("bizvoucherid", bizVoucherId);
        line.set("glvoucher", glVoucherId);
        line.set("glvoucherno", glVoucherNo);
        line.set("bizvoucherno", bizVoucherNo);
    }

    /**
     * Drops the success lines not yet saved of the given bills, whose vouchers were taken back.
     */
    public void reMoveSuccReport(List<Object> billIds) {
        // Ids are turned into text the same way newLine does, so a Long 1001 matches the stored
        // "1001".
        List<String> ids = new ArrayList<>(billIds.size());
        billIds.forEach(id -> ids.add(String.valueOf(id)));
        lines.removeIf(line -> line.getBoolean("success") && ids.contains(line.getString("sourcebillid")));
    }

    @Override
    public void SaveReoprt(String route) {
        // An empty list makes no save call.
        if (!lines.isEmpty()) {
            SaveServiceHelper.save(lines.toArray(new DynamicObject[0]));
            lines.clear();
        }
    }
}
