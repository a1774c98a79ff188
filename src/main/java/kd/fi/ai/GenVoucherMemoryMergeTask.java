package kd.fi.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

/**
 * One generate-voucher request over many bills, run in batches of tasks: how far it has got, and
 * the GL vouchers its tasks hand over to be merged across tasks at its end, with the entry
 * numbers and ids given to each voucher so far.
 */
public class GenVoucherMemoryMergeTask {

    private final Set<Long> billIds;
    private final Set<Long> progressTaskHasDone = new HashSet<>();
    private final List<GLVoucher> needMergeVouchers = new ArrayList<>();
    private final Map<Long, Integer> glVoucherSeqEntry = new HashMap<>();
    private final Map<Long, Set<Long>> insertedEntryIds = new HashMap<>();
    private String vchTplEntrySort;
    private List<DynamicObject> trackersNotToSave = new ArrayList<>();
    private String buildVchTaskContextData;

    /**
     * ProcessKey and entity name the request and its bill type; they are not kept.
     */
    public GenVoucherMemoryMergeTask(String processKey, Set<Long> billIds, String entity) {
        this.billIds = billIds;
    }

    /**
     * A request for one bill builds one voucher per template, so nothing is merged across tasks.
     */
    public boolean isSingleTask() {
        return billIds.size() <= 1;
    }

    /**
     * The progress in percent before the final merge: from 1 to 89 as the bills are done.
     */
    public int getCurr_progress() {
        return billIds.isEmpty() ? 1 : 1 + progressTaskHasDone.size() * 88 / billIds.size();
    }

    public Set<Long> getProgressTaskHasDone() {
        return progressTaskHasDone;
    }

    public void currTaskToDone(Set<Long> ids) {
        progressTaskHasDone.addAll(ids);
    }

    /**
     * Keeps a task's vouchers that merge across tasks until the end of the request, and returns
     * those to be saved now: none, since they are all saved by the final merge.
     */
    public List<GLVoucher> addCurrTaskVoucher(List<GLVoucher> vouchers, ISingleTaskContext taskContext) {
        needMergeVouchers.addAll(vouchers);
        return Collections.emptyList();
    }

    /**
     * Numbers the entries of a voucher after those it already has (from 1 for a new voucher),
     * gives them the voucher id and new entry ids, and records both.
     */
    public void calculation_voucher_entrySeq_and_entryId(IVoucher<?> voucher, Long voucherId, boolean isNew, String dbRouteKey, String table) {
        int seq = isNew ? 0 : glVoucherSeqEntry.getOrDefault(voucherId, 0);
        List<? extends IVoucherEntry> rows = voucher.getEntryRows();
        Long[] entryIds = new SequenceReader(DBRoute.of(dbRouteKey)).getSequences(new Long[rows.size()], table + "entry", rows.size());
        Set<Long> inserted = insertedEntryIds.computeIfAbsent(voucherId, k -> new HashSet<>());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).setId(voucherId);
            rows.get(i).setSeq(++seq);
            rows.get(i).setEntryId(entryIds[i]);
            inserted.add(entryIds[i]);
        }
        glVoucherSeqEntry.put(voucherId, seq);
    }

    public Set<Long> getInsertedEntryIdSet(Long voucherId) {
        return insertedEntryIds.getOrDefault(voucherId, Collections.emptySet());
    }

    public Map<Long, Set<Long>> getInsertedEntryIdMap() {
        return insertedEntryIds;
    }

    /**
     * Drops the vouchers to be merged that failed to save.
     */
    public void addNeed_del_gl_id(Set<Long> glVoucherIds) {
        needMergeVouchers.removeIf(v -> glVoucherIds.contains(v.getId()));
    }

    public List<GLVoucher> getCurr_task_needMergeVoucher() {
        return needMergeVouchers;
    }

    public int getNeed_mergeVoucher_headerSize() {
        return needMergeVouchers.size();
    }

    public Map<Long, Integer> getGlVoucher_seq_entry() {
        return glVoucherSeqEntry;
    }

    public String getVch_tpl_entry_sort() {
        return vchTplEntrySort;
    }

    public void setVch_tpl_entry_sort(String vchTplEntrySort) {
        this.vchTplEntrySort = vchTplEntrySort;
    }

    public List<DynamicObject> getTrackersNotToSave() {
        return trackersNotToSave;
    }

    public void setTrackersNotToSave(List<DynamicObject> trackersNotToSave) {
        this.trackersNotToSave = trackersNotToSave;
    }

    public String getBuildVchTask_contextData() {
        return buildVchTaskContextData;
    }

    public void setBuildVchTask_contextData(String buildVchTaskContextData) {
        this.buildVchTaskContextData = buildVchTaskContextData;
    }
}
