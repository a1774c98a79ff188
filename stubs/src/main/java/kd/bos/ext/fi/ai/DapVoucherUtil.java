// Stand-in for the platform class: kd.bos.ext.fi.ai.DapVoucherUtil, the exception reports of voucher generation (ai_buildreport).
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DapVoucherUtil {

    /**
     * One error line per bill with the message (the exception's when there is none).
     */
    public static void generateExceptionReport(Exception e, String billType, List<Long> billIds, String msg, Object book,
            Object template, boolean isEvent, Object buildType, Date start) {
        List<DynamicObject> lines = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            lines.add(newLine(e, billType, billId, msg));
        }
        SaveServiceHelper.save(lines.toArray(new DynamicObject[0]));
    }

    public static void generateNewExceptionReport(Exception e, String billType, String msg, Object billIds) {
        generateExceptionReport(e, billType, Collections.singletonList(null), msg, null, null, false, null, new Date());
    }

    private static DynamicObject newLine(Exception e, String billType, Long billId, String msg) {
        DynamicObject line = BusinessDataServiceHelper.newDynamicObject("ai_buildreport");
        line.set("billtype", billType);
        line.set("sourcebillid", billId == null ? null : billId.toString());
        line.set("checkitem", "Other");
        line.set("errlevel", "Error");
        line.set("message", msg != null ? msg : String.valueOf(e));
        line.set("createtime", new Date());
        return line;
    }
}
