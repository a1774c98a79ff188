package kd.fi.ai.mservice.builder.buildresult;

/**
 * An entry row of a built voucher.
 */
public interface IVoucherEntry {

    /**
     * The id of the voucher the row belongs to.
     */
    void setId(Long id);

    void setEntryId(Long entryId);

    void setSeq(int seq);
}
