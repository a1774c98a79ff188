package kd.fi.ai.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodUtil {

    /**
     * The period of the period type that holds the date, or the current period when none does.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId, long currPeriodId) {
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id", new QFilter[]{new QFilter("periodtype", "=", periodTypeId),
                new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
        return period != null ? period : QueryServiceHelper.queryOne("bd_period", "id", new QFilter("id", "=", currPeriodId).toArray());
    }
}
