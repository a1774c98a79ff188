/*
 * Looks up the exchange rate of a currency pair in a rate table for a date, and returns it with
 * its precision.
 */
package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.ExchangeRate;

public class ExchangeRateUtil {

    /**
     * 汇率表中原币到本位币在该日期生效的最新汇率；同币别为 1，没有汇率时汇率为空
     */
    public static ExchangeRate getNewExchangeRateEntity(Long exchangeTableId, Long oriCurrencyId, Long localCurrencyId, Date date) {
        ExchangeRate rate = new ExchangeRate();
        // The same currency returns rate 1 with no query and no precision set; a null original
        // currency throws here.
        if (oriCurrencyId.equals(localCurrencyId)) {
            rate.setRate(BigDecimal.ONE);
            return rate;
        }
        DynamicObject row = null;
        // Only rows of this table and pair whose effdate to expdate range contains the date are
        // read.
        for (DynamicObject r : QueryServiceHelper.query("bd_exrate", "excval,precision,effdate", new QFilter[]{
                new QFilter("exctable", "=", exchangeTableId), new QFilter("orgcur", "=", oriCurrencyId),
                new QFilter("cur", "=", localCurrencyId), new QFilter("effdate", "<=", date), new QFilter("expdate", ">=", date)})) {
            // Keeps the row with the latest effdate, and on equal dates the first one read; of
            // valid rows effective on days 1 and 10, the day 10 row wins.
            if (row == null || r.getDate("effdate").after(row.getDate("effdate"))) {
                row = r;
            }
        }
        // With no matching row, neither rate nor precision is set, so callers must handle an empty
        // rate.
        if (null != row) {
            rate.setRate(row.getBigDecimal("excval"));
            rate.setPrecision(row.getInt("precision"));
        }
        return rate;
    }
}
