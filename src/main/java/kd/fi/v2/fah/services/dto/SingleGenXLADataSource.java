/*
 * Collects the events of one bill type and event rule for XLA generation, and tracks what has
 * already been built. addEvent registers each event with its supplementary row. initEventLineData
 * then loads those events' lines and indexes them by bill and bill entry. During generation,
 * getGenEventIds and getCurrNeedBuildLine pick what is still to build, and hasBuildXLAHeadData and
 * hasBuildXLALineData record the results so the same header or line is not produced twice.
 */
package kd.fi.v2.fah.services.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * 一组（同一单据类型、同一事件生成规则）要生成XLA的事件：事件的补充数据、事件行，及已生成的头与分录
 */
public class SingleGenXLADataSource implements Serializable {

    private final String billEntityName;
    private final Long ruleId;
    private Long acctRuleId;
    private final Long sysId;
    private final Integer sysType;
    /**
     * Insertion-ordered, so the IN list follows the order events were added; adding an event twice
     * keeps one entry.
     */
    private final Set<Long> eventIds = new LinkedHashSet<>();
    private final Collection<Long> hasErrorEventIds = new ArrayList<>();
    private final Set<Long> srcIds = new LinkedHashSet<>();
    /**
     * 事件id -> {单据id, 业务组织, 业务日期, 记账日期, 事件规则id, 来源实体}
     */
    private final Map<Long, Object[]> supData = new HashMap<>();
    /**
     * 事件id -> 事件行 {事件行id, 事件行生成规则id, 单据分录id, 金额, 币别, 事件行类型}
     */
    private final Map<Long, List<Object[]>> eventLineData = new HashMap<>();
    /**
     * "单据id-单据分录id" -> 事件id
     */
    private final Map<String, Set<Long>> entryEventIds = new HashMap<>();
    /**
     * Keys of the form "srcId-srcEntryId-purposeId" for headers already built.
     */
    private final Set<String> builtHeads = new HashSet<>();
    /**
     * lineKey strings for lines already built, one per bill, entry, purpose, event, book and line
     * type.
     */
    private final Set<String> builtLines = new HashSet<>();

    public SingleGenXLADataSource(String billEntityName, Long ruleId, Long sysId, Integer sysType) {
        this.billEntityName = billEntityName;
        this.ruleId = ruleId;
        this.sysId = sysId;
        this.sysType = sysType;
    }

    /**
     * 读取事件的事件行
     */
    public void initEventLineData() {
        // Ordering by event and line id appends each event's lines in line-id order, which is the
        // order getCurrNeedBuildLine scans.
        SqlBuilder sql = new SqlBuilder().append("select fid, fentryid, fsrclineruleid, fsrcbillentryid, famount, fcurrencyid, flinetypeid"
                + " from t_fah_event_line where").appendIn("fid", eventIds).append("order by fid, fentryid");
        try (DataSet dataSet = DB.queryDataSet("initEventLineData", FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                Long eventId = row.getLong("fid");
                // getCurrNeedBuildLine reads positions 2 and 5 of this array and reorders the
                // rest, so any change to this layout must be matched there.
                Object[] line = {row.getLong("fentryid"), row.getLong("fsrclineruleid"), row.getLong("fsrcbillentryid"),
                        row.getBigDecimal("famount"), row.getLong("fcurrencyid"), row.getLong("flinetypeid")};
                eventLineData.computeIfAbsent(eventId, k -> new ArrayList<>()).add(line);
                // The key is the bill id from supplementary position 0 plus the bill entry id; for
                // example, bill 100 and entry 7 give "100-7". The event must already be in supData
                // through addEvent, otherwise the array lookup throws a NullPointerException.
                entryEventIds.computeIfAbsent(supData.get(eventId)[0] + "-" + line[2], k -> new LinkedHashSet<>()).add(eventId);
            }
        }
    }

    /**
     * 单据分录对应的、本核算用途还未生成头的事件
     */
    public Set<Long> getGenEventIds(Long srcId, Long srcEntryId, Long purposeId) {
        // After hasBuildXLAHeadData marks this triple, the result is an empty set. Before that, it
        // is a copy of the entry's events.
        return builtHeads.contains(srcId + "-" + srcEntryId + "-" + purposeId) ? Collections.emptySet() : getEventIds(srcId, srcEntryId);
    }

    public void hasBuildXLAHeadData(Long srcId, Long srcEntryId, Long purposeId) {
        builtHeads.add(srcId + "-" + srcEntryId + "-" + purposeId);
    }

    /**
     * 有该单据分录事件行的事件
     */
    public Set<Long> getEventIds(Long srcId, Long srcEntryId) {
        // Returns a new LinkedHashSet, so callers may change it without touching the index; an
        // unknown entry gives an empty set.
        return new LinkedHashSet<>(entryEventIds.getOrDefault(srcId + "-" + srcEntryId, Collections.emptySet()));
    }

    public List<Object[]> getEventLineData(Long eventId) {
        return eventLineData.getOrDefault(eventId, Collections.emptyList());
    }

    /**
     * 事件行中属于该单据分录（有子分录时为子分录）、在该核算用途与账簿下还未生成分录的一行
     *
     * @return {单据分录id, 事件行生成规则id, 金额, 币别, 事件行id, 事件行类型}；没有时为 null
     */
    public Object[] getCurrNeedBuildLine(List<Object[]> lines, Long srcId, Long srcEntryId, Long realEntryId, Long purposeId, Long eventId, Long bookId) {
        // A realEntryId of 0 means there is no sub-entry, so the bill entry id is matched instead.
        // realEntryId must not be null, because the comparison unboxes it.
        Long entryId = 0L == realEntryId ? srcEntryId : realEntryId;
        for (Object[] line : lines) {
            // Returns the first matching line that is not yet built, in list order. For example,
            // with two lines for entry 7 of types 1 and 2, once type 1 is marked, the next call
            // returns the type-2 line.
            if (entryId.equals(line[2]) && !builtLines.contains(lineKey(srcId, entryId, purposeId, eventId, bookId, (Long) line[5]))) {
                return new Object[]{line[2], line[1], line[3], line[4], line[0], line[5]};
            }
        }
        return null;
    }

    /**
     * The entry id passed here must be the resolved one, the sub-entry when present, for
     * getCurrNeedBuildLine to see the mark.
     */
    public void hasBuildXLALineData(Long srcId, Long entryId, Long purposeId, Long eventId, Long bookId, Long lineTypeId) {
        builtLines.add(lineKey(srcId, entryId, purposeId, eventId, bookId, lineTypeId));
    }

    private static String lineKey(Long srcId, Long entryId, Long purposeId, Long eventId, Long bookId, Long lineTypeId) {
        return srcId + "-" + entryId + "-" + purposeId + "-" + eventId + "-" + bookId + "-" + lineTypeId;
    }

    /**
     * eventSupData[0] must be a Long bill id. Adding the same event again replaces its
     * supplementary row, while the id sets keep one copy.
     */
    public void addEvent(Long eventId, Object[] eventSupData) {
        eventIds.add(eventId);
        srcIds.add((Long) eventSupData[0]);
        supData.put(eventId, eventSupData);
    }

    public String getBillEntityName() {
        return billEntityName;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public Long getAcctRuleId() {
        return acctRuleId;
    }

    public void setAcctRuleId(Long acctRuleId) {
        this.acctRuleId = acctRuleId;
    }

    public Long getRuleVersion() {
        return 0L;
    }

    public Long getSysId() {
        return sysId;
    }

    public Integer getSysType() {
        return sysType;
    }

    public Set<Long> getEventIds() {
        return eventIds;
    }

    /**
     * 给出的事件中不存在的
     */
    public Collection<Long> getHasErrorEventIds() {
        return hasErrorEventIds;
    }

    public Set<Long> getSrcIds() {
        return srcIds;
    }

    /**
     * Returns the live map; initEventLineData reads bill ids from it.
     */
    public Map<Long, Object[]> getSupData() {
        return supData;
    }
}
