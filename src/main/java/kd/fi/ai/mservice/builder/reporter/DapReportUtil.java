/*
 * Writes error report lines for bills that no build task takes. Each call fills its own
 * BuildVchReporter and saves it at once. One form takes the bills and a single message, and reads
 * each bill's number from the field DapBuildVoucherCommonUtil gives for the entity. The other form
 * takes prepared ReportData entries. BeginTask is never called on these reporters, so their lines
 * carry no transaction id.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * Error reports of bills that no build task takes, saved at once.
 */
public class DapReportUtil {

    /**
     * One error line per bill, with its id and number.
     */
    public static void saveReport(String entity, DynamicObject[] bills, String msg, String buildType, String buildVoucherType) {
        // A bare bill info that holds only the entity number, so each line records the bill type.
        SourceBillInfo sourceBill = new SourceBillInfo();
        sourceBill.setEntityNumber(entity);
        // Looked up once per call by entity; each bill's number is then read from this field.
        String billNoField = DapBuildVoucherCommonUtil.getBillNoFormBill(entity);
        BuildVchReporter reporter = new BuildVchReporter();
        for (DynamicObject bill : bills) {
            // The book and template are left null, so the line records a bill-level error with
            // check item Bill.
            reporter.AddErrorReport(null, sourceBill, bill.getPkValue(), bill.getString(billNoField), null, VoucherCheckItem.Bill,
                    VoucherErrLevel.Error, msg, buildType, buildVoucherType);
        }
        // With an empty bill array no lines are made, and SaveReoprt makes no save call.
        reporter.SaveReoprt("ai");
    }

    public static void saveReport(ReportData[] reports, String buildType, String buildVoucherType) {
        BuildVchReporter reporter = new BuildVchReporter();
        for (ReportData r : reports) {
            // The fields are read directly, which Java allows for a nested class's private
            // members.
            reporter.AddErrorReport(r.book, r.sourceBill, r.sourceBillId, r.sourceBillNo, r.vchTemplateID, r.checkItem, r.errLevel,
                    r.errMessage, buildType, buildVoucherType);
        }
        reporter.SaveReoprt("ai");
    }

    /**
     * One report line.
     */
    public static class ReportData {
        /**
         * Fields have setters only; the outer class reads them directly when it writes the report.
         */
        private AcctBookInfo book;
        private SourceBillInfo sourceBill;
        private Long sourceBillId;
        private String sourceBillNo;
        private String vchTemplateID;
        private VoucherCheckItem checkItem;
        private VoucherErrLevel errLevel;
        private String errMessage;

        public void setBook(AcctBookInfo book) {
            this.book = book;
        }

        public void setSourceBill(SourceBillInfo sourceBill) {
            this.sourceBill = sourceBill;
        }

        public void setSourceBillId(Long sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public void setSourceBillNo(String sourceBillNo) {
            this.sourceBillNo = sourceBillNo;
        }

        public void setVchTemplateID(String vchTemplateID) {
            this.vchTemplateID = vchTemplateID;
        }

        public void setCheckItem(VoucherCheckItem checkItem) {
            this.checkItem = checkItem;
        }

        public void setErrLevel(VoucherErrLevel errLevel) {
            this.errLevel = errLevel;
        }

        public void setErrMessage(String errMessage) {
            this.errMessage = errMessage;
        }
    }
}
