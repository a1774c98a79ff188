package kd.fi.ai;

import java.math.BigDecimal;

/**
 * The rate of one currency to another on a date, from an exchange rate table.
 */
public class ExchangeRate {

    private BigDecimal rate;
    private int precision;

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
