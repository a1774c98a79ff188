/*
 * Reads saved build report lines back by the GL vouchers they record.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildVchReportUtils {

    /**
     * The build report lines (ai_buildreport) of the GL vouchers.
     */
    public static List<DynamicObject> queryNewVchbuildReportByGlvoucherIds(List<Long> glVoucherIds) {
        // Arrays.asList gives a fixed-size list, so callers cannot add lines to it or remove lines
        // from it.
        return Arrays.asList(BusinessDataServiceHelper.load("ai_buildreport", "id,glvoucher,glvoucherno",
                new QFilter("glvoucher", "in", glVoucherIds).toArray()));
    }
}
