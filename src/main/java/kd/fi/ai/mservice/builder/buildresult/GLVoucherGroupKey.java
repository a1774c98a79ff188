/*
 * Value key under which GL vouchers are gathered for merging: two keys are equal only when all
 * seven parts match, and equals and hashCode read the same seven fields, so equal keys always land
 * on one map entry.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.Date;
import java.util.Objects;

/**
 * What GL vouchers must share to be merged into one: book, org, period, booked date, voucher type,
 * template and the union key of the bills.
 */
public class GLVoucherGroupKey {

    private final Long bookId;
    /**
     * A primitive, so it is compared with ==, while the boxed parts use Objects.equals, under
     * which a null part matches only another null.
     */
    private final long orgId;
    private final Long periodId;
    /**
     * Date.equals compares to the millisecond, so two dates on one day but at different times give
     * different keys.
     */
    private final Date bookedDate;
    private final Long vchTypeId;
    private final Long templateId;
    private final String unionKey;

    public GLVoucherGroupKey(Long bookId, long orgId, Long periodId, Date bookedDate, Long vchTypeId, Long templateId, String unionKey) {
        this.bookId = bookId;
        this.orgId = orgId;
        this.periodId = periodId;
        this.bookedDate = bookedDate;
        this.vchTypeId = vchTypeId;
        this.templateId = templateId;
        this.unionKey = unionKey;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GLVoucherGroupKey)) {
            return false;
        }
        GLVoucherGroupKey k = (GLVoucherGroupKey) o;
        return orgId == k.orgId && Objects.equals(bookId, k.bookId) && Objects.equals(periodId, k.periodId)
                && Objects.equals(bookedDate, k.bookedDate) && Objects.equals(vchTypeId, k.vchTypeId)
                && Objects.equals(templateId, k.templateId) && Objects.equals(unionKey, k.unionKey);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes orgId and hashes the fields equals compares, keeping the
        // equals/hashCode contract.
        return Objects.hash(bookId, orgId, periodId, bookedDate, vchTypeId, templateId, unionKey);
    }
}
