/*
 * Holds a stored rate with its precision, and through RateType computes a rate from two amounts.
 */
package kd.fi.ai;

import java.math.BigDecimal;
import java.math.RoundingMode;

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

    /**
     * Always DIRECT; the type is not stored.
     */
    public RateType getRateType() {
        return RateType.DIRECT;
    }

    /**
     * 汇率的标价方式：直接标价，汇率 = 本位币金额 / 原币金额
     */
    public enum RateType {
        DIRECT;

        public RateType getRateCalculator() {
            return this;
        }

        /**
         * Returns null when the original amount is zero rather than dividing; otherwise rounds
         * half up to precision, e.g. 725.50 local over 100 original at precision 4 gives 7.2550.
         */
        public BigDecimal calRate(BigDecimal oriAmount, BigDecimal localAmount, int precision) {
            return oriAmount.signum() == 0 ? null : localAmount.divide(oriAmount, precision, RoundingMode.HALF_UP);
        }
    }
}
