package kd.fi.ai.builder;

import java.util.function.Supplier;

/**
 * Collects the report lines of a build task and saves them as ai_buildreport rows.
 */
public interface IBuildVchReporter {

    void BeginTask(ISingleTaskContext taskContext);

    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            VoucherCheckItem checkItem, VoucherErrLevel errLevel, String msg, String buildType, String buildVoucherType);

    /**
     * As above; the message is built only when the line is kept.
     */
    void AddErrorReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            VoucherCheckItem checkItem, VoucherErrLevel errLevel, Supplier<String> msg, String buildType, String buildVoucherType);

    void AddSuccessReport(AcctBookInfo book, SourceBillInfo sourceBill, Object billId, String billNo, String tplId,
            Long bizVoucherId, Long glVoucherId, String glVoucherNo, String bizVoucherNo, String buildType, String buildVoucherType);

    /**
     * Saves the lines collected so far on the given database route and clears them.
     */
    void SaveReoprt(String route);
}
