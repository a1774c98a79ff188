/*
 * Shared state of one build task, which its actions fill and read in turn: the compilers of the
 * bill, its related bills and the template, the entities to read, the bills that need building,
 * and the business and GL vouchers built. Most collections are final, created empty and handed out
 * live by their getters, so actions share them by changing them in place. The compilers, the skip
 * flag and the id handle are null or false until set. GL vouchers are held by GLVoucherGroupKey,
 * and that key decides which of them merge.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.ai.DapTracker;
import kd.fi.ai.mservice.builder.compiler.ReSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SecondSourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.SourceBillCompiler;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.SrcBillIdGetHandle;

/**
 * What the actions of one build task hand on to each other: the bills to build, the business and
 * GL vouchers built, and the book result that is saved.
 */
public class SingleTaskResult {

    /**
     * False until an action sets it; nothing in this class reads it.
     */
    private boolean skipNextAction;
    private SourceBillCompiler sourceBillCompiler;
    private SecondSourceBillCompiler secondBillCompiler;
    private ReSourceBillCompiler reSourcebillCompiler;
    private TplCompiler tplCompiler;
    /**
     * The entities of the source bill whose rows the template's entries are built from, by key.
     */
    private final Map<String, SelectedSourceEntity> selectedEntities = new HashMap<>();
    /**
     * A map of maps from a string key; the inner maps come from the callers, which create and fill
     * them.
     */
    private final Map<String, Map<String, Object>> customKey = new HashMap<>();
    private final List<String> relationshipSourcebillcol = new ArrayList<>();
    /**
     * The business vouchers built earlier, by source bill id.
     */
    private final Map<Object, List<BizVoucher>> histBizVouchers = new HashMap<>();
    /**
     * Returned as a HashSet rather than a Set, so callers may use HashSet-only methods; adding a
     * bill id twice leaves one entry.
     */
    private final HashSet<Object> srcBillIdsNeedBuild = new HashSet<>();
    /**
     * Ids of business vouchers held as a set, so an id added twice is kept once.
     */
    private final Set<Long> delBizVoucherIds = new HashSet<>();
    /**
     * The related bill ids of each source bill.
     */
    private final Map<Object, List<Long>> secondBillId = new HashMap<>();
    /**
     * Not final, unlike the other maps: setSecondBillVoucherId swaps in a whole new map, so a
     * caller holding the old map does not see the new one.
     */
    private Map<Object, List<Long>> secondBillVoucherId = new HashMap<>();
    private final Map<Object, List<Long>> onlygetDataIds = new HashMap<>();
    /**
     * The business vouchers built by this task, by temporary id.
     */
    private final Map<String, BizVoucher> newBizVouchers = new HashMap<>();
    /**
     * Keyed by GLVoucherGroupKey, so vouchers built with equal book, org, period, date, type,
     * template and union key share one entry and one GL voucher.
     */
    private final Map<GLVoucherGroupKey, GLVoucher> newGLVouchers = new HashMap<>();
    /**
     * The trackers of the bills built by this task, by source bill id.
     */
    private final Map<Object, DapTracker> dapTrackers = new HashMap<>();
    /**
     * Created once with the task and never replaced, so each action adds to the same book result.
     */
    private final BookTasksResult bookResult = new BookTasksResult();
    /**
     * Null until setSrcBillIdGetHandle is called.
     */
    private SrcBillIdGetHandle srcBillIdGetHandle;

    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public SrcBillIdGetHandle getSrcBillIdGetHandle() {
        return srcBillIdGetHandle;
    }

    public void setSrcBillIdGetHandle(SrcBillIdGetHandle srcBillIdGetHandle) {
        this.srcBillIdGetHandle = srcBillIdGetHandle;
    }

    public SourceBillCompiler getSourceBillCompiler() {
        return sourceBillCompiler;
    }

    public void setSourceBillCompiler(SourceBillCompiler sourceBillCompiler) {
        this.sourceBillCompiler = sourceBillCompiler;
    }

    public void setSecondBillCompiler(SecondSourceBillCompiler secondBillCompiler) {
        this.secondBillCompiler = secondBillCompiler;
    }

    public void setReSourcebillCompiler(ReSourceBillCompiler reSourcebillCompiler) {
        this.reSourcebillCompiler = reSourcebillCompiler;
    }

    public TplCompiler getTplCompiler() {
        return tplCompiler;
    }

    public void setTplCompiler(TplCompiler tplCompiler) {
        this.tplCompiler = tplCompiler;
    }

    public Map<String, SelectedSourceEntity> getSelectedEntities() {
        return selectedEntities;
    }

    public Map<String, Map<String, Object>> getCustomKey() {
        return customKey;
    }

    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public Map<Object, List<BizVoucher>> getHistBizVouchers() {
        return histBizVouchers;
    }

    /**
     * Like the other getters of collections, it returns the live set, not a copy.
     */
    public HashSet<Object> getSrcBillIdsNeedBuild() {
        return srcBillIdsNeedBuild;
    }

    public Set<Long> getDelBizVoucherIds() {
        return delBizVoucherIds;
    }

    public Map<Object, List<Long>> getSecondBillId() {
        return secondBillId;
    }

    public void setSecondBillVoucherId(Map<Object, List<Long>> secondBillVoucherId) {
        this.secondBillVoucherId = secondBillVoucherId;
    }

    public Map<Object, List<Long>> getOnlygetDataIds() {
        return onlygetDataIds;
    }

    public Map<String, BizVoucher> getNewBizVouchers() {
        return newBizVouchers;
    }

    public Map<GLVoucherGroupKey, GLVoucher> getNewGLVouchers() {
        return newGLVouchers;
    }

    public Map<Object, DapTracker> getDapTrackers() {
        return dapTrackers;
    }

    public BookTasksResult getBookResult() {
        return bookResult;
    }
}
