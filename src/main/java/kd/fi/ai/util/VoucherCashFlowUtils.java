package kd.fi.ai.util;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;

public class VoucherCashFlowUtils {

    private static final Log log = LogFactory.getLog(VoucherCashFlowUtils.class);

    /**
     * Clears the main and supplementary cash flow items and amounts of the entries when the book
     * of the voucher asks for them to be dropped.
     */
    public static void clearCashFlowAndSupData(GLVoucher voucher, IBuildVchContext context, Boolean showInfo) {
        AcctBookInfo book = context.getBooks().get(voucher.getBookId());
        if (book == null || !book.isNeed_del_cashFlowItem()) {
            return;
        }
        for (GLVoucherEntry entry : voucher.getEntryRows()) {
            entry.setMaincfitemId(0L);
            entry.setMaincfassgrpId(0L);
            entry.setMaincfamount(BigDecimal.ZERO);
            entry.setSuppcfitemId(0L);
            entry.setSuppcfamount(BigDecimal.ZERO);
        }
        if (Boolean.TRUE.equals(showInfo)) {
            log.info("--DAP--cash flow cleared: " + voucher.getId());
        }
    }
}
