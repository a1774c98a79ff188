/*
 * Records the failure of an event generation request in t_fah_request_task, keyed by the request
 * id. One method marks the request's status as FAILED and the other marks its business-data status
 * as FAILED; both store the message and the current time.
 */
package kd.fi.v2.fah.util;

import java.util.Date;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 事件生成请求（t_fah_request_task）的失败记录
 */
public class EventGenTaskUtils {

    /**
     * 请求失败，记下错误堆栈
     */
    public static void updateFahRequestTask(Long requestId, String message) {
        // MERGE on key fid updates the request's row, or inserts it when none exists, so the
        // failure is kept either way.
        DB.update(FAHCommonConstant.AI, "merge into t_fah_request_task (fid, fstatus, fmsg, fmodifytime) key (fid) values (?, 'FAILED', ?, ?)",
                new Object[]{requestId, message, new Date()});
    }

    /**
     * 业务维度数据生成失败
     */
    public static void updateFahRequestTaskWithBizDataErr(Long requestId, String message) {
        // Only fbizdatastatus is set here; fstatus is left as it was.
        DB.update(FAHCommonConstant.AI, "merge into t_fah_request_task (fid, fbizdatastatus, fmsg, fmodifytime) key (fid) values (?, 'FAILED', ?, ?)",
                new Object[]{requestId, message, new Date()});
    }
}
