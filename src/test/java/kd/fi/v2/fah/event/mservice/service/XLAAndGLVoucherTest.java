/*
 * Loads the example bills and rules into a shared in-memory H2 database, runs four build requests
 * once before any test, and then checks with plain SQL the events, XLA headers and lines, GL
 * vouchers, trackers and bill statuses those requests left. The ordered tests share that database,
 * so each one sees what the earlier ones left. Test 2 clears GL and rebuilds it from the stored
 * XLA, test 3 holds bill 3, and test 4 adds new events. The helper rows() turns every decimal into
 * its text, so expected rows can hold values such as "30.00".
 */
package kd.fi.v2.fah.event.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

/**
 * Events, XLA data and GL vouchers of the example bills (examples/fah-event.sql and fah-xla.sql): the whole request from
 * bills, then GL vouchers copied from and merged out of the stored XLA data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XLAAndGLVoucherTest {

    /**
     * Digits of the id returned by the last, whole request; test 1 finds that request's task row
     * and bill 1's tracker by it.
     */
    private static String requestId;
    /**
     * Id of the GL-only request for bill 5; bill 5's tracker still carries it after the later
     * whole request, which also names bill 5.
     */
    private static String glRequestId;

    @BeforeAll
    static void request() throws InterruptedException {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database while no connection is open, so all
        // tests share one data set; MODE=MySQL lets the scripts' MySQL syntax run.
        System.setProperty("kd.db.url", "jdbc:h2:mem:XLAAndGLVoucherTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DB.execute(FAHCommonConstant.AI, "runscript from 'examples/fah-event.sql' charset 'UTF-8'");
        DB.execute(FAHCommonConstant.AI, "runscript from 'examples/fah-xla.sql' charset 'UTF-8'");
        // A preview of bill 1 leaves nothing that stops the real requests; bill 5's events, built by one request, go to GL by a
        // GL-only request, and bill 1's by the whole request.
        request("{\"includeTaskGrp\": \"EVENT;GL\", \"isPreview\": \"true\"}", 1L);
        // Builds the events of bills 1 and 5 without sending them to GL, so the next two requests
        // find events already there.
        request("{\"includeTaskGrp\": \"EVENT\"}", 1L, 5L);
        glRequestId = request("{\"includeTaskGrp\": \"GL\"}", 5L);
        // Names bills 1, 2 and 5; test 1 expects a bill count of 3 for this task.
        requestId = request("{\"includeTaskGrp\": \"EVENT;GL\", \"isPreview\": \"false\"}", 1L, 2L, 5L);
    }

    /** On a thread of its own, as a host request: its thread cache of rules goes with it. */
    private static String request(String params, Long... billIds) throws InterruptedException {
        // A one-element array lets the lambda hand its result back, since a lambda may only
        // capture effectively final locals.
        String[] result = new String[1];
        // Only the digits of the returned text are kept, so a reply such as "id=42" gives "42".
        Thread request = new Thread(() -> result[0] = new BuildXLAAndGLServiceImpl().buildXLAAndGL("fah_demo_bill", Arrays.asList(billIds), params)
                .replaceAll("\\D", ""));
        request.start();
        // join waits until the thread has ended, so result[0] is set before it is read; an
        // exception on the thread ends it and leaves null here instead of failing the call.
        request.join();
        return result[0];
    }

    @Test
    @Order(1)
    void buildXLAAndGLWritesEventsXLAAndGLVouchersOfTheBills() {
        // One task row per request; it is FINISHED even though one of its three bills fails.
        assertEquals(Arrays.asList(Arrays.asList("FINISHED", 3)), rows("select fstatus, fbillcount from t_fah_request_task where fid = " + requestId));
        // Bills 1 and 5 (rule 30) are accounted and posted; bill 2 (rule 31) credits account 9999, which does not exist.
        assertEquals(Arrays.asList(Arrays.asList(1L, "GL", "4"), Arrays.asList(2L, "SL", "3"), Arrays.asList(5L, "GL", "4")),
                rows("select fsrc_billid, fcreatestage, fstatus from t_fah_event_header order by fsrc_billid"));
        // Bill 2's header carries no error flag but has status 3 and no GL status; amounts are
        // cast to two decimals so they compare as "30.00".
        assertEquals(Arrays.asList(
                Arrays.asList(1L, "0", "ORG100-ACT-202401-0003", "30.00", "30.00", 901L, 202401L, 1L, 11L, "4", "4"),
                Arrays.asList(2L, "0", "ORG100-ACT-202401-0004", "30.00", "30.00", 901L, 202401L, 1L, 11L, "3", null),
                Arrays.asList(5L, "0", "ORG100-ACT-202401-0002", "40.00", "40.00", 901L, 202401L, 1L, 11L, "4", "4")),
                rows("select fsrc_billid, fiserror, fnumber, cast(floc_debitamt as decimal(10,2)), cast(floc_creditamt as decimal(10,2)), fbookid,"
                        + " fperiodid, floc_currencyid, fcreatorid, fstatus, fglstatus from t_fah_ae_headers order by fsrc_billid"));
        // Only bill 2's credit line is in error: the account 9999, which is not in the book's
        // chart, is stored as 0, together with the message that the account is not in the book's
        // chart of accounts.
        assertEquals(Arrays.asList(Arrays.asList(2L, 0L, "科目不属于账簿的科目表。")),
                rows("select h.fsrc_billid, l.faccountid, l.ferrormessage from t_fah_ae_lines l, t_fah_ae_headers h where h.fid = l.fid and l.fiserror = '1'"));
        // Bill 1's entries of 10 and 20 stay two voucher lines on each side; the header total is
        // 10 + 20 = 30, and the entry direction is 1 for a debit and -1 for a credit.
        assertEquals(Arrays.asList(
                Arrays.asList(1L, "B", "DEMO-001", "30.00", 1122L, "10.00", "0.00", "1"), Arrays.asList(1L, "B", "DEMO-001", "30.00", 1122L, "20.00", "0.00", "1"),
                Arrays.asList(1L, "B", "DEMO-001", "30.00", 6001L, "0.00", "10.00", "-1"), Arrays.asList(1L, "B", "DEMO-001", "30.00", 6001L, "0.00", "20.00", "-1"),
                Arrays.asList(5L, "B", "DEMO-005", "40.00", 1122L, "40.00", "0.00", "1"), Arrays.asList(5L, "B", "DEMO-005", "40.00", 6001L, "0.00", "40.00", "-1")),
                glVouchers());
        // Counts each tracker's entries: 4 for bill 1 (two lines on each side) and 2 for bill 5.
        assertEquals(Arrays.asList(Arrays.asList(1L, "4", 4L), Arrays.asList(5L, "4", 2L)),
                rows("select t.fsrc_billid, t.fstatus, (select count(1) from t_fah_evt_trackerentry e where e.fid = t.fid)"
                        + " from t_fah_evt_tracker t, t_gl_voucher v where v.fid = t.fgl_header_id order by t.fsrc_billid"));
        assertEquals(Arrays.asList(Arrays.asList(1L, Long.valueOf(requestId)), Arrays.asList(5L, Long.valueOf(glRequestId))),
                rows("select fsrc_billid, frequestid from t_fah_evt_tracker order by fsrc_billid"));
        // The temporary XLA table is empty once the request is done.
        assertEquals(Arrays.asList(Arrays.asList(0L)), rows("select count(1) from t_fah_ae_headers_tmp"));
        // Bill 2, whose voucher failed, goes back to NONE, while bill 5 is VCH_CREATED.
        assertEquals(Arrays.asList(Arrays.asList(2L, "NONE"), Arrays.asList(5L, "VCH_CREATED")),
                rows("select fbillid, fvchstatus from t_fah_bill_status where fbillid in (2, 5) order by fbillid"));
    }

    @Test
    @Order(2)
    void generateVoucherCopiesTheXLADataOneToOneAndGenerateMergeVoucherMergesIt() {
        List<Long> events = new ArrayList<>();
        // The source events are read before resetGL() clears fglstatus, which would leave this
        // query empty.
        rows("select fsrceventid from t_fah_ae_headers where fglstatus = '4' order by fsrc_billid").forEach(r -> events.add((Long) r.get(0)));
        resetGL();
        OperationResult result = new OperationResult();
        // The ids passed are event ids, not XLA ids; the two success ids are the vouchers of bills
        // 1 and 5.
        assertTrue(new BuildGLVoucherServiceImpl(result).generateVoucher(new HashSet<>(events)));
        assertEquals(2, result.getSuccessPkIds().size());
        // Each voucher takes the id of its XLA header, and each voucher entry takes the entry id
        // of its XLA line.
        assertEquals(rows("select fid from t_fah_ae_headers where fstatus = '4' order by fid"), rows("select fid from t_gl_voucher order by fid"));
        assertEquals(rows("select fentryid, faccountid, flocal_debit, flocal_credit, fentrydc from t_fah_ae_lines l where exists"
                        + " (select 1 from t_fah_ae_headers h where h.fid = l.fid and h.fstatus = '4') order by fentryid"),
                rows("select fentryid, faccountid, flocaldebit, flocalcredit, fentrydc from t_gl_voucherentry order by fentryid"));
        // Copied again, the vouchers are there already: the insert fails and nothing is reported saved.
        assertFalse(new BuildGLVoucherServiceImpl(result).generateVoucher(new HashSet<>(events)));
        // The same result object is reused, so this empty list shows that the second call replaced
        // the two ids of the first.
        assertTrue(result.getSuccessPkIds().isEmpty());

        // Merge rule 70 puts the vouchers of one book, period and voucher type together and sums the entries of an account.
        resetGL();
        // With rebuild on bizdate and bookeddate, the vouchers of bills 1 and 5 fall into one
        // group.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_merge_rule (fid, fclearzero, frecalc, frebuild) values (70, '0', '', 'bizdate,bookeddate')");
        // Every header gets rule 70, bill 2's too, so the merge must pass over the header that is
        // in error.
        DB.execute(FAHCommonConstant.AI, "update t_fah_ae_headers set fmergeruleid = 70");
        // Bill 2's XLA is in error: it is left as it is, and so is all XLA in GL when merged again.
        List<Long> xlaIds = new ArrayList<>();
        rows("select fid from t_fah_ae_headers").forEach(r -> xlaIds.add((Long) r.get(0)));
        // The merge is passed XLA ids. The second call's result is not checked; only the data it
        // leaves is.
        assertTrue(new BuildGLVoucherServiceImpl(null).generateMergeVoucher(new HashSet<>(xlaIds)));
        new BuildGLVoucherServiceImpl(null).generateMergeVoucher(new HashSet<>(xlaIds));
        // One voucher remains, under bill 1's number: 30 + 40 = 70 on each account.
        assertEquals(Arrays.asList(
                Arrays.asList(1L, "B", "DEMO-001", "70.00", 1122L, "70.00", "0.00", "1"), Arrays.asList(1L, "B", "DEMO-001", "70.00", 6001L, "0.00", "70.00", "-1")),
                glVouchers());
        // Bill 2's header keeps status 3 and no GL status after both merges.
        assertEquals(Arrays.asList(Arrays.asList(2L, "3", null)), rows("select fsrc_billid, fstatus, fglstatus from t_fah_ae_headers where fstatus <> '4'"));
        // The trackers of bills 1 and 5 both point at the single merged voucher; the repeated
        // merge added no voucher.
        assertEquals(Arrays.asList(Arrays.asList(2L)), rows("select count(1) from t_fah_evt_tracker t, t_gl_voucher v where v.fid = t.fgl_header_id"));
    }

    @Test
    @Order(3)
    void aRequestLeavesBillsItSkipsAsTheyAreAndRefusesParametersItCannotRead() throws InterruptedException {
        // Bill 3 is held by another request, which has marked it processing.
        MutexRequireUtil.requireMutexBatch("fah_demo_bill", new HashSet<>(Arrays.asList(3L)));
        // H2's merge with a key inserts the row, or updates it if one exists for that bill type
        // and bill.
        DB.execute(FAHCommonConstant.AI, "merge into t_fah_bill_status key (fbilltype, fbillid) values ('fah_demo_bill', 3, 'PROCESSING')");
        request("{\"includeTaskGrp\": \"EVENT\"}", 3L);
        // The lock is released only after the request has run, so the request ran while bill 3 was
        // held.
        MutexRequireUtil.batchRelease("fah_demo_bill", new HashSet<>(Arrays.asList(3L)));
        // The request skipped the held bill and left its status as the other request set it.
        assertEquals(Arrays.asList(Arrays.asList("PROCESSING")), rows("select fvchstatus from t_fah_bill_status where fbillid = 3"));
        // A lower-case "gl" in the task groups is refused; this call runs on the test thread so
        // that assertThrows can see the exception.
        assertThrows(IllegalArgumentException.class, () -> new BuildXLAAndGLServiceImpl().buildXLAAndGL("fah_demo_bill", Arrays.asList(1L), "{\"includeTaskGrp\": \"EVENT;gl\"}"));
    }

    @Test
    void aMergeGroupWithTwoOversizedVouchersGoesOutOnce() {
        // Vouchers 1 and 2 of one merge group each have more entries than a batch takes.
        Map<Long, List<Long>> needMergeIds = new HashMap<>(Map.of(1L, Arrays.asList(1L, 2L)));
        List<Object[]> updateParam = new ArrayList<>();
        // Two vouchers of 3 entries each, against a batch size of 2: no batch list comes back, and
        // one update parameter is made per voucher.
        assertTrue(VoucherDataProcessUtil.intelligentBatchTask(Map.of(1L, 3, 2L, 3), needMergeIds, 2, updateParam).isEmpty());
        assertEquals(2, updateParam.size());
    }

    @Test
    @Order(4)
    void generateXLADataBuildsTheLinesOfEachEventAndAMergeKeyOfEachBill() {
        // Events 901 (org 200, no book) and 902 (org 100) share entry 11 of bill 1; bills 6 and 7 differ in their merge fields,
        // billno and biztype, whose values run together alike ("M-1" and "A", "M-1A" and null).
        DB.execute(FAHCommonConstant.AI, "update t_fah_acct_rule_purp set fmergefields = 'billno,biztype' where fentryid = 3001");
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_demo_bill (fid, fbillno, forg, fbiztype, fbizdate) values"
                + " (6, 'M-1', 100, 'A', '2024-01-15'), (7, 'M-1A', 100, null, '2024-01-15')");
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_demo_billentry (fentryid, fid, famount, fcurrency) values (61, 6, 5, 1), (71, 7, 5, 1)");
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_event_header (fid, fruleid, fsrc_billtype, fsrc_billid, fsourceentry, forgid) values"
                + " (901, 30, 'fah_demo_bill', 1, 'fah_demo_bill', 200), (902, 30, 'fah_demo_bill', 1, 'fah_demo_bill', 100),"
                + " (903, 30, 'fah_demo_bill', 6, 'fah_demo_bill', 100), (904, 30, 'fah_demo_bill', 7, 'fah_demo_bill', 100)");
        // Gives each event two lines, with entry id fid * 10 + l: event 903 gets 9031 and 9032,
        // with line rules 301 and 302 and line types 42 and 43, both on bill entry 61.
        DB.execute(FAHCommonConstant.AI, "insert into t_fah_event_line (fentryid, fid, fsrclineruleid, flinetypeid, fsrcbillentryid, famount, fcurrencyid)"
                + " select fid * 10 + l, fid, 300 + l, 41 + l, case fid when 903 then 61 when 904 then 71 else 11 end, 5, 1"
                + " from t_fah_event_header, (values 1, 2) v(l) where fid > 900");
        // The number 8 is the request id that the temporary headers are stored under.
        new BuildXLADataServiceImpl(8L, false, FahEventGenOprEnum.CREATE_EVENT).generateXLAData(Arrays.asList(901L, 902L, 903L, 904L));

        // Event 901 is in error with no lines, because org 200 has no book; the others each get
        // their two lines.
        assertEquals(Arrays.asList(Arrays.asList(901L, "1", 0L), Arrays.asList(902L, "0", 2L), Arrays.asList(903L, "0", 2L), Arrays.asList(904L, "0", 2L)),
                rows("select h.fsrceventid, h.fiserror, (select count(1) from t_fah_ae_lines_tmp l where l.fid = h.fid)"
                        + " from t_fah_ae_headers_tmp h where h.frequestid = 8 order by h.fsrceventid"));
        assertEquals(Arrays.asList(Arrays.asList(2L)), rows("select count(distinct fmergegrpkey) from t_fah_ae_headers_tmp where fsrceventid in (903, 904)"));
    }

    /**
     * Empties the GL and tracker tables and clears fglstatus, so that the stored XLA can be sent
     * to GL again.
     */
    private static void resetGL() {
        for (String table : new String[]{"t_gl_voucher", "t_gl_voucherentry", "t_fah_evt_tracker", "t_fah_evt_trackerentry", "t_fah_vch_headers", "t_fah_vch_lines"}) {
            DB.execute(FAHCommonConstant.AI, "delete from " + table);
        }
        DB.execute(FAHCommonConstant.AI, "update t_fah_ae_headers set fglstatus = null");
    }

    private static List<List<Object>> glVouchers() {
        // Within an account, lines are sorted by amount, so bill 1's 10 comes before its 20.
        return rows("select v.fsourcebillid, v.fbillstatus, v.fdescription, cast(v.fdebitlocamount as decimal(10,2)), e.faccountid,"
                + " cast(e.flocaldebit as decimal(10,2)), cast(e.flocalcredit as decimal(10,2)), e.fentrydc from t_gl_voucher v, t_gl_voucherentry e"
                + " where e.fid = v.fid order by v.fsourcebillid, e.faccountid, e.flocaldebit + e.flocalcredit");
    }

    /**
     * Reads every row of a query as a list of column values, in column order.
     */
    static List<List<Object>> rows(String sql) {
        return DB.query(FAHCommonConstant.AI, sql, rs -> {
            List<List<Object>> rows = new ArrayList<>();
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // A BigDecimal is turned into its text with its scale, so a value cast to
                    // decimal(10,2) compares as "30.00", not as 30.
                    row.add(value instanceof BigDecimal ? value.toString() : value);
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
