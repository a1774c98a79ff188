/*
 * Holds a currency id with two separate precisions, one for amounts and one for prices.
 */
package kd.fi.ai;

/**
 * A currency with its amount and price precisions.
 */
public class Currency {

    private Long id;
    /**
     * Both are primitive ints, so an unset currency reads 0 for each.
     */
    private int amtprecision;
    private int priceprecision;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getAmtprecision() {
        return amtprecision;
    }

    public void setAmtprecision(int amtprecision) {
        this.amtprecision = amtprecision;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }
}
