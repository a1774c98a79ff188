/*
 * Appends one row to the operation log for each call, stamped with the current request's user id
 * and the current time.
 */
package kd.fi.v2.fah.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 操作日志，写入 t_fah_operation_log
 */
public class OperationLogUtils {

    public static void addLog(String entity, String opName, String opDescription) {
        // The user id is parsed as a long, so a non-numeric id throws NumberFormatException and no
        // row is written.
        DB.update(FAHCommonConstant.AI, "insert into t_fah_operation_log (fentity, fopname, fopdesc, fuserid, fcreatetime) values (?,?,?,?,?)",
                new Object[]{entity, opName, opDescription, Long.parseLong(RequestContext.get().getUserId()), new Date()});
    }
}
