package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.RoundingMode;

import kd.fi.ai.VchTplEntryMergeOption;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntryGroupKey;

/**
 * Merges GL vouchers of a book by the template's entry merge option; the book itself does not
 * change how.
 */
public class UnionGLVoucherHelper {

    private final VchTplEntryMergeOption option;

    public UnionGLVoucherHelper(AcctBookInfo book, VchTplEntryMergeOption option) {
        this.option = option == null ? new VchTplEntryMergeOption() : option;
    }

    /**
     * The key of an entry row: rows of equal keys are merged into one.
     */
    public GLVoucherEntryGroupKey CreateEntryGroupKey(GLVoucher voucher, GLVoucherEntry row) {
        boolean credit = row.getLocalCredit().signum() != 0 || row.getOriginalCredit().signum() != 0;
        return new GLVoucherEntryGroupKey(row.getAccountId(), row.getAssgrpId(), row.getCurrencyId(), credit, row.getMeasureUnitId(),
                row.getLocalExchangeRate(), row.getMaincfitemId(), row.getMaincfassgrpId(), row.getSuppcfitemId(),
                option.isDescription() ? row.getDescription() : null, option.isBusinessNum() ? row.getBusinessNum() : null,
                option.isExpireDate() ? row.getExpireDate() : null);
    }

    /**
     * Adds the amounts and quantity of a row to the row it merges into; the price is the amount per
     * unit of the sum.
     */
    public void MergeVchEntryRow(GLVoucher voucher, GLVoucherEntry target, GLVoucherEntry row) {
        target.setOriginalDebit(target.getOriginalDebit().add(row.getOriginalDebit()));
        target.setOriginalCredit(target.getOriginalCredit().add(row.getOriginalCredit()));
        target.setLocalDebit(target.getLocalDebit().add(row.getLocalDebit()));
        target.setLocalCredit(target.getLocalCredit().add(row.getLocalCredit()));
        target.setMaincfamount(target.getMaincfamount().add(row.getMaincfamount()));
        target.setSuppcfamount(target.getSuppcfamount().add(row.getSuppcfamount()));
        target.setQuantity(target.getQuantity().add(row.getQuantity()));
        if (target.getQuantity().signum() != 0) {
            target.setPrice(target.getOriginalDebit().add(target.getOriginalCredit()).divide(target.getQuantity(), 10, RoundingMode.HALF_UP).stripTrailingZeros());
        }
    }

    /**
     * Adds the attachments of a voucher to the one it merges into; the amounts are added by the
     * caller.
     */
    public void MergeHead(GLVoucher target, GLVoucher voucher) {
        target.setAttachments(target.getAttachments() + voucher.getAttachments());
    }
}
