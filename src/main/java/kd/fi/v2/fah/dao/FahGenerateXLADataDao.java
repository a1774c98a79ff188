/*
 * Reads and writes the data used to turn accounting events into XLA. splitEventData groups event
 * rows by bill type and rule, then loadEventDates fills each event's business and booked dates
 * from its source bill. Period, account book and base data lookups supply values for building XLA.
 * generateXLANumber hands out serial numbers per prefix. fullCoverageFormal moves a request's XLA
 * from the temporary tables into the formal ones.
 */
package kd.fi.v2.fah.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.DateUtil;
import kd.fi.v2.fah.cache.cacheservice.XLARuleThreadCache;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLANumberSrcModel;
import kd.fi.v2.fah.models.xla.XLAPeriod;
import kd.fi.v2.fah.models.xla.XLARuleModelConfig;
import kd.fi.v2.fah.services.dto.SingleGenXLADataSource;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;

/**
 * 生成XLA数据的取数与保存
 */
public class FahGenerateXLADataDao {

    /**
     * queryBooks reads these columns by position 1 to 8, so any change to this column list must be
     * matched there.
     */
    private static final String BOOK_SELECT = "select fid, forgid, fbasecurrencyid, fbookstypeid, faccounttableid, fperiodtypeid,"
            + " fcurperiodid, fexratetableid from t_gl_accountbook";

    /**
     * 按单据类型与事件生成规则把事件分组；给出的事件中不存在的，记入每组的错误事件
     */
    public static List<SingleGenXLADataSource> splitEventData(Collection<Long> eventIds) {
        // The key is "billtype|ruleid"; a LinkedHashMap keeps groups in order of their first
        // event, which follows fid order.
        Map<String, SingleGenXLADataSource> groups = new LinkedHashMap<>();
        // Starts with every requested id; each id found in the event table is removed, so only ids
        // with no event row are left.
        List<Long> missing = new ArrayList<>(eventIds);
        SqlBuilder sql = new SqlBuilder().append("select fid, fsrc_billtype, fruleid, fsrc_billid, forgid, fsrc_sysid, fsrc_systype, fsourceentry"
                + " from t_fah_event_header where").appendIn("fid", eventIds).append("order by fid");
        try (DataSet dataSet = DB.queryDataSet("splitEventData", FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                // The source system id and type are taken from the first event of each group.
                SingleGenXLADataSource group = groups.computeIfAbsent(row.getString("fsrc_billtype") + "|" + row.getLong("fruleid"),
                        k -> new SingleGenXLADataSource(row.getString("fsrc_billtype"), row.getLong("fruleid"), row.getLong("fsrc_sysid"),
                                row.getInteger("fsrc_systype")));
                // Row layout is {source bill id, org id, biz date, booked date, rule id, source
                // entry}; slots 2 and 3 stay null until loadEventDates fills them.
                group.addEvent(row.getLong("fid"), new Object[]{row.getLong("fsrc_billid"), row.getLong("forgid"), null, null,
                        row.getLong("fruleid"), row.getString("fsourceentry")});
                // getLong returns a Long, so remove(Object) is chosen and the id is removed by
                // value, not used as an index.
                missing.remove(row.getLong("fid"));
            }
        }
        for (SingleGenXLADataSource group : groups.values()) {
            // Every group gets the same list of missing ids; when no event is found at all, there
            // is no group to carry them.
            group.getHasErrorEventIds().addAll(missing);
            // Dates are loaded only after all rows are read, so each group's source ids are
            // complete.
            loadEventDates(group);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * 事件的业务日期与记账日期，取自来源单据上核算规则配置的日期字段
     */
    private static void loadEventDates(SingleGenXLADataSource group) {
        XLARuleModelConfig rule = XLARuleThreadCache.getXLARuleModelConfigCached(group.getRuleId());
        // Without a rule or either date field, the dates stay null.
        if (null == rule || null == rule.getBizDateField() || null == rule.getBookedDateField()) {
            return;
        }
        // The bill is queried by its entity's own primary key name, taken from metadata.
        String pk = EntityMetadataCache.getDataEntityType(group.getBillEntityName()).getPrimaryKey().getName();
        Map<Long, Date[]> dates = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("loadEventDates", group.getBillEntityName(),
                pk + " srcpk," + rule.getBizDateField() + " bizdate," + rule.getBookedDateField() + " bookeddate",
                new QFilter(pk, "in", group.getSrcIds()).toArray(), null)) {
            for (Row row : dataSet) {
                dates.put(row.getLong("srcpk"), new Date[]{row.getDate("bizdate"), row.getDate("bookeddate")});
            }
        }
        for (Object[] sup : group.getSupData().values()) {
            // A bill not found yields new Date[2], so both of its dates become null.
            Date[] billDates = dates.getOrDefault((Long) sup[0], new Date[2]);
            sup[2] = billDates[0];
            sup[3] = billDates[1];
        }
    }

    /**
     * 期间类型下包含记账日期的期间；早于账簿当前期间（已结账）或没有时为 null
     */
    public static XLAPeriod getPeriod(Date bookedDate, Long periodTypeId, Long currPeriodId) {
        // The time of day is dropped so the booked date is compared with begin and end dates by
        // day only.
        Date date = DateUtil.dateTruncate_YYYY_MM_DD(bookedDate);
        // NOT EXISTS drops any period that begins before the current period. Example: if the
        // current period begins 1 March, a booked date in February finds only the February period,
        // which is dropped, so null is returned. If currPeriodId matches no period, nothing is
        // dropped.
        return DB.query(FAHCommonConstant.AI, "select p.fid from t_bd_period p where p.fperiodtypeid = ? and p.fbegindate <= ? and p.fenddate >= ?"
                        + " and not exists (select 1 from t_bd_period c where c.fid = ? and c.fbegindate > p.fbegindate)",
                new Object[]{periodTypeId, date, date, currPeriodId}, rs -> rs.next() ? new XLAPeriod(rs.getLong(1)) : null);
    }

    /**
     * 填入基础资料的编码
     */
    public static void loadBaseDataNumebr(Map<Long, String> idAndNumbers, String entity) {
        if (idAndNumbers.isEmpty()) {
            return;
        }
        // Values are overwritten in place, and ids with no row keep whatever value they held.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number", new QFilter("id", "in", idAndNumbers.keySet()).toArray())) {
            idAndNumbers.put(row.getLong("id"), row.getString("number"));
        }
    }

    /**
     * 同一来源的下 n 个XLA编号：前缀加四位流水号，如 100-ACT-202401-0001
     */
    public static List<String> generateXLANumber(XLANumberSrcModel model, int n) {
        String prefix = model.getPrefix();
        // The serial is 0 when the prefix has no row yet.
        long last = DB.query(FAHCommonConstant.AI, "select fserial from t_fah_xla_number where fprefix = ?", new Object[]{prefix},
                rs -> rs.next() ? rs.getLong(1) : 0L);
        // Stores the new last serial. Example: last is 7 and n is 3, so 10 is stored and numbers 8
        // to 10 are returned.
        DB.update(FAHCommonConstant.AI, "merge into t_fah_xla_number (fprefix, fserial) key (fprefix) values (?, ?)", new Object[]{prefix, last + n});
        List<String> numbers = new ArrayList<>(n);
        for (long i = last + 1; i <= last + n; i++) {
            // %04d pads to four digits; from 10000 on, the number just grows wider.
            numbers.add(String.format("%s-%04d", prefix, i));
        }
        return numbers;
    }

    public static XLAAccountBook getAcctBook(Long bookId) {
        List<XLAAccountBook> books = queryBooks(BOOK_SELECT + " where fid = ?", bookId);
        // Returns null when no book has that id.
        return books.isEmpty() ? null : books.get(0);
    }

    /**
     * 组织在核算用途的账簿类型下启用的账簿
     */
    public static Collection<XLAAccountBook> getAcctBooks(Long orgId, Long acctPurposeId) {
        // Only enabled books ('1') of the purpose's book types are returned, sorted by fid.
        return queryBooks(BOOK_SELECT + " where forgid = ? and fenable = '1' and fbookstypeid in"
                + " (select fbooktypeid from t_fah_evt_accountpurpose where fid = ?) order by fid", orgId, acctPurposeId);
    }

    private static List<XLAAccountBook> queryBooks(String sql, Object... params) {
        // The handler walks the whole result set, filling setters in the column order of
        // BOOK_SELECT.
        return DB.query(FAHCommonConstant.AI, sql, params, rs -> {
            List<XLAAccountBook> books = new ArrayList<>();
            while (rs.next()) {
                XLAAccountBook book = new XLAAccountBook();
                book.setId(rs.getLong(1));
                book.setOrgId(rs.getLong(2));
                book.setCurrencyId(rs.getLong(3));
                book.setBookTypeId(rs.getLong(4));
                book.setAccountTableId(rs.getLong(5));
                book.setPeriodTypeId(rs.getLong(6));
                book.setCurrPeriodId(rs.getLong(7));
                book.setRateTableId(rs.getLong(8));
                books.add(book);
            }
            return books;
        });
    }

    /**
     * 把请求在临时表中的XLA转入正式表，替换同一事件原有的正式XLA；头与分录都无错误的头可生成总账凭证（fstatus 4），否则为 3
     */
    public static void fullCoverageFormal(long requestId) {
        // Head columns come from FahXLAHeadField; fstatus is appended separately because its value
        // is computed on insert.
        String heads = String.join(",", CreateSqlBuilder.columns(FahXLAHeadField.values()));
        String events = "select fsrceventid from t_fah_ae_headers_tmp where frequestid = ?";
        Object[] param = {requestId};
        // Formal XLA of any event in this request are replaced. Lines go first because they are
        // found through the formal heads deleted next.
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_lines where fid in (select fid from t_fah_ae_headers where fsrceventid in (" + events + "))", param);
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_headers where fsrceventid in (" + events + ")", param);
        // A head gets '4' only if it has fiserror '0' and none of its temporary lines has fiserror
        // '1'; otherwise it gets '3'.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_ae_headers (" + heads + ", fstatus) select " + heads + ", case when h.fiserror = '0' and not exists"
                + " (select 1 from t_fah_ae_lines_tmp l where l.fid = h.fid and l.fiserror = '1') then '4' else '3' end from t_fah_ae_headers_tmp h where h.frequestid = ?", param);
        // Copies with select *, so both line tables need the same columns in the same order.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_ae_lines select * from t_fah_ae_lines_tmp where fid in (select fid from t_fah_ae_headers_tmp where frequestid = ?)", param);
        // Temporary lines are deleted before temporary heads because they are found through the
        // heads of this request.
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_lines_tmp where fid in (select fid from t_fah_ae_headers_tmp where frequestid = ?)", param);
        DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_headers_tmp where frequestid = ?", param);
    }
}
