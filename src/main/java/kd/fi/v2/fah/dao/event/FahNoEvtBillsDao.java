/*
 * Writes records of bill entries that need no event into t_fah_task_noevtbill, as one batch insert
 * with one row per info object.
 */
package kd.fi.v2.fah.dao.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dto.FahTaskNoEvtBillInfo;

public class FahNoEvtBillsDao {

    public static void saveNoEvtBillInfoList(List<FahTaskNoEvtBillInfo> noEvtBillInfoList) {
        // An empty list returns early, so no batch with zero rows is sent.
        if (noEvtBillInfoList.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(noEvtBillInfoList.size());
        // The order of values in each array must match the nine columns of the insert statement
        // below.
        for (FahTaskNoEvtBillInfo info : noEvtBillInfoList) {
            params.add(new Object[]{info.getRequestId(), info.getBillType(), info.getBillId(), info.getBillNo(), info.getEntityName(),
                    info.getEntryId(), info.getDispatchId(), info.getVersion(), info.getMsg()});
        }
        DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_task_noevtbill (frequestid, fbilltype, fbillid, fbillno, fentityname, fentryid, fdispatchid, fversion, fmsg) values (?,?,?,?,?,?,?,?,?)", params);
    }
}
