/*
 * Identifies one numbering sequence by joining the organization, accounting purpose and period
 * codes into a prefix. Both equality and hashing go through that prefix, so instances with the
 * same three codes act as one map key.
 */
package kd.fi.v2.fah.models.xla;

import java.util.Objects;

/**
 * XLA编号的来源：核算组织、核算用途、期间的编码；同一来源的XLA连续编号
 */
public class XLANumberSrcModel {

    private final String orgNumber;
    private final String acctPurposeNumber;
    private final String periodNumber;

    public XLANumberSrcModel(String orgNumber, String acctPurposeNumber, String periodNumber) {
        this.orgNumber = orgNumber;
        this.acctPurposeNumber = acctPurposeNumber;
        this.periodNumber = periodNumber;
    }

    /**
     * 编号前缀，如 100-ACT-202401
     */
    public String getPrefix() {
        return orgNumber + "-" + acctPurposeNumber + "-" + periodNumber;
    }

    @Override
    public boolean equals(Object o) {
        // Since the joined prefixes are compared, ("A-B","C","D") and ("A","B-C","D") count as
        // equal. A null part joins as the text null.
        return o instanceof XLANumberSrcModel && getPrefix().equals(((XLANumberSrcModel) o).getPrefix());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrefix());
    }
}
