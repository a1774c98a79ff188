/*
 * Background task log that writes each message to the application log and as a row in
 * t_fah_bgtask_log, tagged with task id, request id, task type and level. create makes a logger
 * with request id 0 and starts a task, which takes a fresh id and writes a START row. A logger
 * built with the constructor has task id 0 until createNewTask is called.
 */
package kd.fi.v2.fah.log;

import java.util.Collection;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;

/**
 * 后台任务日志：每条明细写一行 t_fah_bgtask_log
 */
public class FahBgTaskLogger {

    private static final Log logger = LogFactory.getLog(FahBgTaskLogger.class);
    private static final int MAX_DETAIL_SIZE = 20;

    private final long requestId;
    private final BackgroundTaskTypeEnum taskType;
    private long taskId;

    public FahBgTaskLogger(long requestId, BackgroundTaskTypeEnum taskType) {
        this.requestId = requestId;
        this.taskType = taskType;
    }

    public static FahBgTaskLogger create(BackgroundTaskTypeEnum taskType) {
        FahBgTaskLogger taskLogger = new FahBgTaskLogger(0L, taskType);
        taskLogger.createNewTask();
        return taskLogger;
    }

    /**
     * 集合较小时输出明细，否则只输出数量
     */
    public static String logSizeOrDetail(Collection<?> values) {
        if (null == values) {
            return "null";
        }
        // Up to 20 items print in full; 25 items print "size: 25".
        return values.size() <= MAX_DETAIL_SIZE ? values.toString() : "size: " + values.size();
    }

    public void createNewTask() {
        // Takes a new id from the platform's id generator for this table; calling it again starts
        // a new task id for later rows.
        taskId = DB.genLongId("t_fah_bgtask_log");
        write("START", taskType.name());
    }

    public void addDetailEntry(String msg) {
        write("INFO", msg);
    }

    public void addDetailEntryWarning(String msg) {
        write("WARNING", msg);
    }

    public void addDetailEntryErr(String msg) {
        write("ERROR", msg);
    }

    private void write(String level, String msg) {
        logger.info("fah bg task {} {}: {}", taskId, level, msg);
        // Each message is a separate insert, with the current time as its create time.
        DB.update(FAHCommonConstant.AI, "insert into t_fah_bgtask_log (ftaskid, frequestid, ftasktype, flevel, fmsg, fcreatetime) values (?,?,?,?,?,?)",
                new Object[]{taskId, requestId, taskType.name(), level, msg, new Date()});
    }
}
