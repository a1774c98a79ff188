/*
 * Immutable value object holding an organization id, a book date and an account table id. equals
 * and hashCode both cover all three fields through the null-safe Objects helpers, so instances
 * built from equal values match as hash keys.
 */
package kd.fi.v2.fah.storage.impl;

import java.util.Date;
import java.util.Objects;

/**
 * 分录的辅助取值条件：核算组织、记账日期、科目表
 */
public class SupplementaryField {

    private final Long orgId;
    private final Date bookDate;
    private final Long accountTableId;

    public SupplementaryField(Long orgId, Date bookDate, Long accountTableId) {
        this.orgId = orgId;
        this.bookDate = bookDate;
        this.accountTableId = accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and yields false.
        if (!(o instanceof SupplementaryField)) {
            return false;
        }
        SupplementaryField other = (SupplementaryField) o;
        return Objects.equals(orgId, other.orgId) && Objects.equals(bookDate, other.bookDate) && Objects.equals(accountTableId, other.accountTableId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, bookDate, accountTableId);
    }
}
