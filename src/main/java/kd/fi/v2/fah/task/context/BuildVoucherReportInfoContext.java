/*
 * Buffers error rows for one request, entity and build type in memory, then writes them to the
 * report table in one batch insert. Each row stamps the time it was added, not the time it was
 * written.
 */
package kd.fi.v2.fah.task.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.util.ExceptionUtils;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.xla.GenerateXLAErrorCode;

/**
 * 生成XLA、合并凭证、推送总账的报告：错误信息按事件或XLA的id记下，任务结束（或出现异常）时写入 t_fah_build_report
 */
public class BuildVoucherReportInfoContext {

    private final Long requestId;
    private final String entity;
    private final ReportBuildType buildType;
    private final List<Object[]> rows = new ArrayList<>();

    public BuildVoucherReportInfoContext(Long requestId, String entity, ReportBuildType buildType) {
        this.requestId = requestId;
        this.entity = entity;
        this.buildType = buildType;
    }

    public void genErrorMessage(Long dataId, GenerateXLAErrorCode errorCode) {
        add(dataId, errorCode.getErrorMessage());
    }

    public void genBatchErrorMessage(Collection<Long> dataIds, GenerateXLAErrorCode errorCode) {
        dataIds.forEach(id -> add(id, errorCode.getErrorMessage()));
    }

    /**
     * Unlike the Collection overload, this one accepts a null set and then adds nothing.
     */
    public void genBatchErrorMessage(Set<Long> dataIds, String message) {
        if (null != dataIds) {
            dataIds.forEach(id -> add(id, message));
        }
    }

    /**
     * Stack-trace reports use data id 0 and are written at once, together with anything already
     * buffered.
     */
    public void genStackErrorMessage(Exception e) {
        add(0L, ExceptionUtils.getExceptionStackTraceMessage(e));
        taskToEnd();
    }

    public void taskToEnd() {
        if (rows.isEmpty()) {
            return;
        }
        // 报告不随生成数据的事务回滚
        try (TXHandle h = TX.requiresNew()) {
            DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_build_report (frequestid, fentity, fbuildtype, fdataid, fmsg, fcreatetime)"
                    + " values (?,?,?,?,?,?)", rows);
        }
        // Clearing keeps a later taskToEnd from inserting these rows again.
        rows.clear();
    }

    private void add(Long dataId, String message) {
        // buildType.name() stores the enum constant's name, e.g. PUSHGLVOUCHER.
        rows.add(new Object[]{requestId, entity, buildType.name(), dataId, message, new Date()});
    }

    public enum ReportBuildType {
        GENXLAVOUCHER, GROUPMERGEVOUCHER, PUSHGLVOUCHER
    }
}
