/*
 * Per-bill state passed between build actions: a link back to the task's result and to the bill's
 * template group compiler, the business voucher built for the bill, its trackers, and three flags
 * that callers set and read. Nothing here is computed; each value holds only what a caller stored,
 * and every field but the tracker map starts null or false.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.HashMap;
import java.util.Map;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;

/**
 * What the actions of one source bill build: its business voucher and tracker, and whether the
 * bill is skipped.
 */
public class SingleBillResult {

    /**
     * Null until setTaskResult is called; it ties the bill's result to the result of the task that
     * holds it.
     */
    private SingleTaskResult taskResult;
    private TplGroupCompiler tplGroupCompiler;
    private BizVoucher newBizVoucher;
    /**
     * Created empty and final, so it is never null; callers fill it in place through
     * getDapTrackers.
     */
    private final Map<Object, DapTracker> dapTrackers = new HashMap<>();
    private boolean skipBuildBizVch;
    /**
     * Kept apart from skipBuildBizVch, so either voucher can be skipped alone.
     */
    private boolean skipBuildGLVch;
    private boolean exStatus;

    public SingleTaskResult getTaskResult() {
        return taskResult;
    }

    public void setTaskResult(SingleTaskResult taskResult) {
        this.taskResult = taskResult;
    }

    public TplGroupCompiler getTplGroupCompiler() {
        return tplGroupCompiler;
    }

    public void setTplGroupCompiler(TplGroupCompiler tplGroupCompiler) {
        this.tplGroupCompiler = tplGroupCompiler;
    }

    public BizVoucher getNewBizVoucher() {
        return newBizVoucher;
    }

    public void setNewBizVoucher(BizVoucher newBizVoucher) {
        this.newBizVoucher = newBizVoucher;
    }

    public Map<Object, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    public boolean isSkipBuildBizVch() {
        return skipBuildBizVch;
    }

    public void setSkipBuildBizVch(boolean skipBuildBizVch) {
        this.skipBuildBizVch = skipBuildBizVch;
    }

    public boolean isSkipBuildGLVch() {
        return skipBuildGLVch;
    }

    public void setSkipBuildGLVch(boolean skipBuildGLVch) {
        this.skipBuildGLVch = skipBuildGLVch;
    }

    /**
     * Set when a check of the bill's voucher found an error.
     */
    public boolean isExStatus() {
        return exStatus;
    }

    public void setExStatus(boolean exStatus) {
        this.exStatus = exStatus;
    }
}
