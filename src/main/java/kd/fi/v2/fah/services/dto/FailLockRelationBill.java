/*
 * Value object naming a bill that failed to lock, by id and bill type. equals and hashCode use
 * both, so a set holds each pair once.
 */
package kd.fi.v2.fah.services.dto;

import java.util.Objects;

/**
 * A related bill that could not be locked: its id and bill type.
 */
public class FailLockRelationBill {

    private final Long billId;
    private final String billType;

    public FailLockRelationBill(Long billId, String billType) {
        this.billId = billId;
        this.billType = billType;
    }

    public String getBillType() {
        return billType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FailLockRelationBill)) {
            return false;
        }
        FailLockRelationBill other = (FailLockRelationBill) o;
        // Objects.equals treats two null ids, or two null types, as equal.
        return Objects.equals(billId, other.billId) && Objects.equals(billType, other.billType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(billId, billType);
    }
}
