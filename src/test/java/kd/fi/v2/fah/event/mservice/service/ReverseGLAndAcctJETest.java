/*
 * Checks reversal of the XLA data and GL vouchers that buildXLAAndGL posted for example bills 1, 2
 * and 5. A one-time setup loads both scripts and posts the bills before any test runs. The tests
 * run in a fixed order and share the database. The first reverses bill 1 and skips bill 2, which
 * has no vouchers. The second then finds bill 1 already reversed and makes bill 5's reversal fail
 * at voucher submit. The bill5 snapshot is taken before and after each reversal to show bill 5's
 * rows unchanged.
 */
package kd.fi.v2.fah.event.mservice.service;

import static kd.fi.v2.fah.event.mservice.service.XLAAndGLVoucherTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;

/**
 * Reversal of the GL vouchers and XLA data of example bills (examples/fah-event.sql and fah-xla.sql) that buildXLAAndGL posted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReverseGLAndAcctJETest {

    @BeforeAll
    static void postBills() throws InterruptedException {
        System.setProperty("kd.db.url", "jdbc:h2:mem:ReverseGLAndAcctJETest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DB.execute(FAHCommonConstant.AI, "runscript from 'examples/fah-event.sql' charset 'UTF-8'");
        DB.execute(FAHCommonConstant.AI, "runscript from 'examples/fah-xla.sql' charset 'UTF-8'");
        // Posting runs on its own thread and join waits for it, so every test starts with the
        // vouchers and XLA data already in place. The JSON options include the EVENT and GL task
        // groups and turn preview off.
        Thread request = new Thread(() -> new BuildXLAAndGLServiceImpl().buildXLAAndGL("fah_demo_bill", Arrays.asList(1L, 2L, 5L),
                "{\"includeTaskGrp\": \"EVENT;GL\", \"isPreview\": \"false\"}"));
        request.start();
        request.join();
    }

    @Test
    @Order(1)
    void reverseGLAndAcctJEReversesThePostedBillAndSkipsTheBillWithoutVouchers() {
        List<List<Object>> bill5 = bill5();
        // The result JSON carries the id of the request task the reversal created. Every later
        // query filters on that id to find the reversal's own rows.
        JSONObject result = JSON.parseObject(new ReverseGLAndAcctJEServiceImpl().reverseGLAndAcctJE("fah_demo_bill", Arrays.asList(1L, 2L), null));
        long requestId = result.getLongValue("requestId");
        assertNull(result.get("errorMsg"));
        // The request task finishes with a bill count of 2, covering the skipped bill 2 as well as
        // bill 1.
        assertEquals(Arrays.asList(Arrays.asList("FINISHED", 2)), rows("select fstatus, fbillcount from t_fah_request_task where fid = " + requestId));
        // Bill 1's XLA and its reversal point at each other, both reversed; the reversal has the negated amounts and is in GL.
        assertEquals(Arrays.asList(Arrays.asList(1L, "1", "1", true, "-30.00", "-30.00", "4")),
                rows("select h.fsrc_billid, h.freversestatus, r.freversestatus, h.frelateid = r.fid, cast(r.floc_debitamt as decimal(10,2)),"
                        + " cast(r.floc_creditamt as decimal(10,2)), r.fglstatus from t_fah_ae_headers h, t_fah_ae_headers r where r.frelateid = h.fid"
                        + " and r.frequestid = " + requestId));
        // Its reversing GL voucher, submitted, with the red amounts of each line; tracked for bill 1
        assertEquals(Arrays.asList(Arrays.asList("B", 1122L, "-10.00", "0.00"), Arrays.asList("B", 1122L, "-20.00", "0.00"),
                Arrays.asList("B", 6001L, "0.00", "-10.00"), Arrays.asList("B", 6001L, "0.00", "-20.00")),
                rows("select v.fbillstatus, e.faccountid, cast(e.flocaldebit as decimal(10,2)), cast(e.flocalcredit as decimal(10,2)) from t_gl_voucher v,"
                        + " t_gl_voucherentry e, t_fah_ae_headers r where e.fid = v.fid and v.fid = r.fid and r.frequestid = " + requestId
                        + " order by e.faccountid, e.flocaldebit + e.flocalcredit desc"));
        // The count subquery counts tracker entries per tracker of this request; bill 1's tracker
        // has four.
        assertEquals(Arrays.asList(Arrays.asList(1L, "4", 4L)), rows("select fsrc_billid, fstatus, (select count(1) from t_fah_evt_trackerentry e"
                + " where e.fid = t.fid) from t_fah_evt_tracker t where frequestid = " + requestId));
        // Bill 1's events are gone and it has no voucher status; bill 2 never had vouchers and is skipped; bill 5 is untouched.
        assertEquals(Arrays.asList(Arrays.asList(0L)), rows("select count(1) from t_fah_event_header where fsrc_billid = 1"));
        assertEquals(Arrays.asList(Arrays.asList(1L, "NONE")), rows("select fbillid, fvchstatus from t_fah_bill_status where fbillid = 1"));
        // Only bill 2 is recorded as not fit for reversal. Bill 1 reverses without a failure row.
        assertEquals(Arrays.asList(Arrays.asList(2L, "BILL_NOT_SATISFIED_REVERSE")),
                rows("select fbillid, fcategory from t_fah_task_failbill where frequestid = " + requestId));
        assertEquals(bill5, bill5());
    }

    @Test
    @Order(2)
    void aFailedReversalIsRolledBackAndAReversedBillIsSkipped() {
        List<List<Object>> bill5 = bill5();
        List<List<Object>> vouchers = rows("select fid from t_gl_voucher order by fid");
        // The validator fails gl_voucher submit for every primary key with a fixed message. The
        // finally block removes it, so no other test sees it.
        OperationServiceHelper.setValidator("gl_voucher", "submit", pk -> "期间已结账");
        JSONObject result;
        try {
            result = JSON.parseObject(new ReverseGLAndAcctJEServiceImpl().reverseGLAndAcctJE("fah_demo_bill", Arrays.asList(1L, 5L), null));
        } finally {
            OperationServiceHelper.setValidator("gl_voucher", "submit", null);
        }
        long requestId = result.getLongValue("requestId");
        // errorMsg is also passed as the assertion message, so a mismatch shows the actual text.
        assertTrue(result.getString("errorMsg").contains("期间已结账"), result.getString("errorMsg"));
        assertEquals(Arrays.asList(Arrays.asList("FAILED")), rows("select fstatus from t_fah_request_task where fid = " + requestId));
        // A failed request leaves no XLA headers with its request id, and the voucher ids stay as
        // before. This shows the partial reversal was rolled back.
        assertEquals(Arrays.asList(Arrays.asList(0L)), rows("select count(1) from t_fah_ae_headers where frequestid = " + requestId));
        assertEquals(bill5, bill5());
        assertEquals(vouchers, rows("select fid from t_gl_voucher order by fid"));
        // This depends on order 1 having already reversed bill 1, so this run records bill 1 as
        // not fit for reversal.
        assertEquals(Arrays.asList(Arrays.asList(1L, "BILL_NOT_SATISFIED_REVERSE")),
                rows("select fbillid, fcategory from t_fah_task_failbill where frequestid = " + requestId));
    }

    /**
     * Bill 5's XLA, GL vouchers, trackers, events and voucher status
     */
    private static List<List<Object>> bill5() {
        // Inner joins return a row only where bill 5 has an XLA header, a voucher with the same
        // fid, a tracker, an event and a bill status. Losing any one of these changes the
        // snapshot.
        return rows("select h.fid, h.freversestatus, h.frelateid, h.fglstatus, v.fbillstatus, (select count(1) from t_gl_voucherentry e where e.fid = v.fid),"
                + " t.fstatus, ev.fcreatestage, ev.fstatus, s.fvchstatus from t_fah_ae_headers h"
                + " join t_gl_voucher v on v.fid = h.fid join t_fah_evt_tracker t on t.fxlaid = h.fid join t_fah_event_header ev on ev.fid = h.fsrceventid"
                + " join t_fah_bill_status s on s.fbillid = h.fsrc_billid where h.fsrc_billid = 5");
    }
}
