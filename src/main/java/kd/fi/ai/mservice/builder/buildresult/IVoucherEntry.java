package kd.fi.ai.mservice.builder.buildresult;

/**
 * An entry row of a built voucher.
 */
public interface IVoucherEntry {

    /**
     * The id of the voucher the row belongs to.
     */
    void setId(Long id);

    Long getEntryId();

    void setEntryId(Long entryId);

    long getAccountId();

    void setSeq(int seq);
}
