/*
 * Request-level context shared by the tasks of one event generation request. setRequestId
 * registers it in a static map under its request id, so getIFahJobContext can find it from any
 * thread. close removes it only when both the main task flag and the business data task flag are
 * off. It also holds the partition counter, preview flag, big entry size setting and the logger
 * that the log methods write through.
 */
package kd.fi.v2.fah.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.v2.fah.log.FahBgTaskLogger;

/**
 * 请求上下文；设置请求id后按请求id登记，主任务与业务维度任务都不再使用时 close 注销。
 */
public class FahJobContext implements IFahJobContext {

    /**
     * ConcurrentHashMap lets tasks register and look up contexts at the same time; an entry stays
     * until a close call removes it.
     */
    private static final Map<Long, FahJobContext> CONTEXTS = new ConcurrentHashMap<>();

    private long requestId;
    /**
     * The counter starts at 0 and can be replaced whole by setPartitionGrpCode.
     */
    private AtomicInteger partitionGrpCode = new AtomicInteger();
    private boolean fisPreview;
    private int bigEntrySizeConfig;
    private FahBgTaskLogger fahBgTaskLogger;
    /**
     * Volatile, so a flag set by one thread is seen by close running on another.
     */
    private volatile boolean mainTaskUsing;
    private volatile boolean writeBackTaskUsing;
    private volatile boolean bizDataTaskUsing;

    public static IFahJobContext getIFahJobContext(Long requestId) {
        // A null id returns null here instead of reaching ConcurrentHashMap.get, which throws
        // NullPointerException for a null key.
        return null == requestId ? null : CONTEXTS.get(requestId);
    }

    public void addStartLog(String entity, int size) {
        // A logger must be set before any log method is called; for example, entity "bill" and
        // size 3 write "start bill, size: 3".
        fahBgTaskLogger.addDetailEntry(String.format("start %s, size: %d", entity, size));
    }

    public void addDetailEntry(String entity, int size) {
        fahBgTaskLogger.addDetailEntry(String.format("%s, size: %d", entity, size));
    }

    public void addEndLog() {
        fahBgTaskLogger.addDetailEntry("end");
    }

    public void close() {
        if (!mainTaskUsing && !bizDataTaskUsing) {
            // The two-argument remove deletes the entry only while it still maps to this instance,
            // so closing an older context does not drop a newer one registered under the same id.
            CONTEXTS.remove(requestId, this);
        }
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
        // Registration happens here; calling this again with a different id leaves the old id
        // registered as well.
        CONTEXTS.put(requestId, this);
    }

    @Override
    public AtomicInteger getPartitionGrpCode() {
        return partitionGrpCode;
    }

    public void setPartitionGrpCode(AtomicInteger partitionGrpCode) {
        this.partitionGrpCode = partitionGrpCode;
    }

    @Override
    public boolean getFisPreview() {
        return fisPreview;
    }

    public void setFisPreview(boolean fisPreview) {
        this.fisPreview = fisPreview;
    }

    @Override
    public int getBigEntrySizeConfig() {
        return bigEntrySizeConfig;
    }

    public void setBigEntrySizeConfig(int bigEntrySizeConfig) {
        this.bigEntrySizeConfig = bigEntrySizeConfig;
    }

    @Override
    public FahBgTaskLogger getFahBgTaskLogger() {
        return fahBgTaskLogger;
    }

    public void setFahBgTaskLogger(FahBgTaskLogger fahBgTaskLogger) {
        this.fahBgTaskLogger = fahBgTaskLogger;
    }

    public void setMainTaskUsing(boolean mainTaskUsing) {
        this.mainTaskUsing = mainTaskUsing;
    }

    public void setWriteBackTaskUsing(boolean writeBackTaskUsing) {
        this.writeBackTaskUsing = writeBackTaskUsing;
    }

    public void setBizDataTaskUsing(boolean bizDataTaskUsing) {
        this.bizDataTaskUsing = bizDataTaskUsing;
    }
}
