/*
 * Runs the jobs of BuildVoucherServiceImpl against sales orders: direct, preview, scheme, on-time,
 * IEP and event builds, and merging by merge code. Each outcome is read back from the voucher,
 * business voucher, tracker and build report tables, and from the distributed cache. Before each
 * test the output tables and templates are emptied and both example scripts reload, so every test
 * starts from the same data and may edit template JSON with SQL replace. In these tests a null
 * return ends a job with per-bill failures in t_ai_buildreport, while a job-level failure comes
 * back as a message string. A save validator set through OperationServiceHelper makes GL voucher
 * saves fail, and it is cleared after each test.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.dap.MutexRequireUtil;

/**
 * The jobs of BuildVoucherServiceImpl on the example book and sales orders (examples/builder-book.sql,
 * builder-vouchers.sql): orders 21 (dollars) and 22 (yuan) of 2024-03-10 pass, 23 is dated in April and 24 is
 * not audited.
 */
class BuildVoucherServiceImplTest {

    /**
     * Entity number of the sales orders the tests build.
     */
    private static final String ORDER = "ex_saleorder";
    /**
     * JUnit creates a new test instance per test, so each test gets its own service.
     */
    private final BuildVoucherServiceImpl service = new BuildVoucherServiceImpl();

    @BeforeAll
    static void database() {
        // Runs before any data() call, so the first DB access already uses this in-memory
        // database.
        System.setProperty("kd.db.url", "jdbc:h2:mem:BuildVoucherServiceImplTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    @BeforeEach
    void data() {
        // Templates are cleared too because tests edit or insert them; the scripts below then
        // restore the originals.
        for (String table : new String[]{"t_gl_voucher", "t_gl_voucherentry", "t_ai_bizvoucher", "t_ai_bizvoucherentry", "t_ai_daptracker",
                "t_ai_buildreport", "t_ai_vchtemplate"}) {
            DB.execute(null, "delete from " + table);
        }
        DB.execute(null, "runscript from 'examples/builder-book.sql'");
        DB.execute(null, "runscript from 'examples/builder-vouchers.sql'");
    }

    @AfterEach
    void noValidators() {
        // A null validator restores normal saving for the next test.
        OperationServiceHelper.setValidator("gl_voucher", "save", null);
    }

    @Test
    void buildVoucherSavesBalancedVouchersTrackersAndReports() {
        // The revenue account comes from a formula on the order's customer: 6002 for customer 32 (order 22).
        DB.execute(null, "merge into t_bd_account (fid, fnumber, fname, faccounttableid, flongnumber, facctcurrency, fenable, fisqty, faccheck,"
                + " fisbudget) values (6002, '6002', 'Other revenue', 130, '6002', 'all', '1', '0', '0', '0')");
        // The replace only changes the JSON if the text matches exactly, spaces included;
        // otherwise the template keeps the fixed account 6001.
        DB.execute(null, "update t_ai_vchtemplate set fjson = replace(fjson, '\"sourcetype\": \"fix\", \"accountid\": 6001',"
                + " '\"sourcetype\": \"formula\", \"formula\": \"customer == 32 ? 6002 : 6001\"') where fid = 711");
        // Orders 23 and 24 fail, yet the job still returns null.
        assertNull(service.buildVoucher(ORDER, ids(21, 22, 23, 24)));
        // Only orders 21 and 22 produce vouchers, each balanced and in status A.
        assertEquals(2, count("select count(*) from t_gl_voucher where fdebitlocamount = fcreditlocamount and fbillstatus = 'A'"));
        // Order 21 is in currency 2: 200 original debit times the 7.2 rate gives 1440 local debit.
        // Its credit goes to 6001, and the bill number is the description.
        assertEquals(Arrays.asList("1122|2|200.0000000000|0.0000000000|1440.0000000000|SO-21", "6001|2|0.0000000000|200.0000000000|0.0000000000|SO-21"),
                rows("select concat_ws('|', e.faccountid, e.fcurrencyid, e.foriginaldebit, e.foriginalcredit, e.flocaldebit, e.fdescription)"
                        + " from t_gl_voucherentry e join t_gl_voucher v on v.fid = e.fid where v.fsourcebillid = 21 order by e.fseq"));
        // Customer 32 makes the formula pick 6002 for order 22's credit row.
        assertEquals(Arrays.asList("6002"), rows("select e.faccountid from t_gl_voucherentry e join t_gl_voucher v on v.fid = e.fid"
                + " where v.fsourcebillid = 22 and e.fentrydc = '-1'"));
        // Each row of the order's entries makes a business voucher row of each template entry.
        assertEquals(4, count("select count(*) from t_ai_bizvoucherentry e join t_ai_bizvoucher b on b.fid = e.fid where b.fsourcebillid = 21"));
        // Each tracker links a bill to its GL voucher with operation generateVoucher.
        assertEquals(2, count("select count(*) from t_ai_bizvoucher b join t_ai_daptracker t on t.fsourcebillid = b.fsourcebillid"
                + " and t.fvoucherid = b.fglvoucherid join t_gl_voucher v on v.fid = b.fglvoucherid where t.foper = 'generateVoucher'"));
        // Each successful report carries the id and number of the voucher it produced.
        assertEquals(Arrays.asList("21", "22"), rows("select r.fsourcebillid from t_ai_buildreport r join t_gl_voucher v on v.fid = r.fglvoucherid"
                + " and v.fnumber = r.fglvoucherno where r.fsuccess = '1' order by r.fsourcebillid"));
        List<String> errors = rows("select concat(fsourcebillid, ' ', fmessage) from t_ai_buildreport where fsuccess = '0' order by fsourcebillid");
        assertEquals(2, errors.size());
        // Order 23 is dated in April, outside the March period; order 24 is not audited.
        assertTrue(errors.get(0).startsWith("23 单据不满足凭证模板配置条件") && errors.get(0).contains("凭证日期不在“2024 March”范围内"), errors.get(0));
        assertTrue(errors.get(1).startsWith("24 ") && errors.get(1).contains("单据未审核"), errors.get(1));
    }

    @Test
    void eachBillIsBuiltByTheTemplateWhoseConditionItMeets() {
        // 711 takes the orders of customer 31, its copy 712 order SO-22; order 24, audited here, meets neither.
        DB.execute(null, "update t_ex_saleorder set fbillstatus = 'C' where fid = 24");
        // Adds a filter expression just before the acctOrgSet key of template 711.
        DB.execute(null, "update t_ai_vchtemplate set fjson = replace(fjson, '\"acctOrgSet\"', '\"filterSet\": {\"expression\": \"customer == 31\"},"
                + " \"acctOrgSet\"') where fid = 711");
        // Template 712 is a copy with the condition billno == 'SO-22'; the doubled quotes escape a
        // quote inside the SQL literal.
        DB.execute(null, "insert into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) select 712, 'T-712', fname,"
                + " fsourcebillid, fenable, replace(fjson, 'customer == 31', 'billno == ''SO-22''') from t_ai_vchtemplate where fid = 711");
        assertNull(service.buildVoucher(ORDER, ids(21, 22, 24)));
        // Successful bills report the template that built them, failed ones their message.
        assertEquals(Arrays.asList("21 711", "22 712", "24 单据不符合凭证模板的适用条件。"), rows("select concat_ws(' ', fsourcebillid,"
                + " case when fsuccess = '1' then fvchtemplateid else fmessage end) from t_ai_buildreport order by fsourcebillid"));
    }

    @Test
    void bookOfBizVouchersOnlyThenGLVouchersFromThem() {
        // Build type 2 makes only a business voucher: no GL voucher, a business voucher with GL id
        // 0, and no tracker.
        assertNull(service.buildVoucher(ORDER, ids(21), "{\"BuildVoucherType\": \"2\"}"));
        assertEquals(0, count("select count(*) from t_gl_voucher"));
        assertEquals(1, count("select count(*) from t_ai_bizvoucher where fglvoucherid = 0"));
        assertEquals(0, count("select count(*) from t_ai_daptracker"));

        // A preview builds order 22 from the bill and saves nothing; order 21 keeps its stored business voucher.
        assertNull(service.buildVoucher(ORDER, ids(21, 22), null, "{\"pageId\": \"page-2\"}"));
        // The preview wrote no GL voucher and no tracker.
        assertEquals(0, count("select (select count(*) from t_gl_voucher) + (select count(*) from t_ai_daptracker)"));
        assertEquals(1, count("select count(*) from t_ai_bizvoucher where fglvoucherid = 0 and fsourcebillid = 21"));
        // The preview is kept in the distributed cache under its page id as a JSON array.
        JSONArray page = JSON.parseArray(CacheHelper.getDistributeCache(CacheModule.PreviewVoucher).get("page-2"));
        // Only order 22 is in the preview, with local debit 30.
        assertEquals("[22 30]", page.stream().map(v -> ((JSONObject) v).getString("sourceBillId") + " "
                + ((JSONObject) v).getIntValue("debitlocamount")).collect(Collectors.toList()).toString());

        // A scheme's run builds each group of bills: order 21 from its business voucher, order 22 from the bill.
        assertNull(service.buildVoucher(ORDER, ids(21, 22), null, "{}"));
        // Now both orders get saved GL vouchers.
        assertEquals(2, count("select count(*) from t_gl_voucher"));
        // Order 21's two rows make one entry a side, as in a direct run.
        assertEquals(2, count("select count(*) from t_gl_voucherentry e join t_gl_voucher v on v.fid = e.fid where v.fsourcebillid = 21"));
        assertEquals(2, count("select count(*) from t_ai_bizvoucher b join t_gl_voucher v on v.fid = b.fglvoucherid"));
        assertEquals(2, count("select count(*) from t_ai_daptracker t join t_ai_bizvoucher b on b.fglvoucherid = t.fvoucherid"));
        // Build type 1 marks the voucher built from the stored business voucher, 0 the one built
        // from the bill.
        assertEquals(Arrays.asList("21 1", "22 0"), rows("select concat_ws(' ', r.fsourcebillid, r.fbuildvouchertype) from t_ai_buildreport r"
                + " join t_gl_voucher v on v.fid = r.fglvoucherid where r.fsuccess = '1' order by 1"));
    }

    @Test
    void relatedBillsAreFoundThroughTheBillsPushedFromTheOrder() {
        // 711 builds the orders of customer 31 with one related bill type, its copy 712 order SO-22 with a list of them.
        DB.execute(null, "update t_ai_vchtemplate set fjson = replace(fjson, '\"acctOrgSet\"', '\"filterSet\": {\"expression\": \"customer == 31\"},"
                + " \"relationshipSourcebill\": \"ex_listbill\", \"acctOrgSet\"') where fid = 711");
        DB.execute(null, "insert into t_ai_vchtemplate (fid, fnumber, fname, fsourcebillid, fenable, fjson) select 712, 'T-712', fname, fsourcebillid,"
                + " fenable, replace(replace(fjson, 'customer == 31', 'billno == ''SO-22'''), '\"relationshipSourcebill\": \"ex_listbill\"',"
                + " '\"relationshipSourcebillcol\": [\"ex_listbill\"]') from t_ai_vchtemplate where fid = 711");
        // Orders 21 and 22 were pushed to bills 91 and 90, which list bills 2 and 1 were pushed to too; order 25 has no linked bill.
        DB.execute(null, "merge into t_ex_saleorder (fid, fbillno, fbillstatus, forgid, fbizdate, fcurrencyid, fcustomerid)"
                + " values (25, 'SO-25', 'C', 100, '2024-03-10', 1, 31)");
        DB.execute(null, "merge into t_ex_saleorderentry (fentryid, fid, fqty, fprice) values (251, 25, 2, 5)");
        DB.execute(null, "delete from t_botp_billtracker");
        DB.execute(null, "insert into t_botp_billtracker values ('ex_saleorder', 21, 'ex_other', 91), ('ex_listbill', 2, 'ex_other', 91),"
                + " ('ex_saleorder', 22, 'ex_other', 90), ('ex_listbill', 1, 'ex_other', 90)");
        DB.execute(null, "merge into t_ex_listbill (fid, fbillno) values (1, 'LB-1'), (2, 'LB-2')");
        DB.execute(null, "merge into t_meta_bizapp (fid, fname) values ('app-1', 'Sales')");
        DB.execute(null, "merge into t_meta_entityobject (fid, fname, fbizapp) values ('ex_listbill', 'List bill', 'app-1')");
        assertNull(service.buildVoucher(ORDER, ids(21, 22, 25)));
        assertEquals(Arrays.asList("ex_listbill 2 711", "ex_saleorder 21 711", "ex_saleorder 22 712", "ex_saleorder 25 711"), rows("select"
                + " concat_ws(' ', fbilltype, fsourcebillid, fvchtemplateid) from t_ai_buildreport where fsuccess = '1' order by 1"));
        assertEquals(Arrays.asList("ex_listbill 1 22", "ex_listbill 2 21"), rows("select concat_ws(' ', t.fbilltype, t.fsourcebillid,"
                + " v.fsourcebillid) from t_ai_daptracker t join t_gl_voucher v on v.fid = t.fvoucherid where t.fbilltype = 'ex_listbill' order by 1"));
    }

    @Test
    void onTimeIepAndEventRunsKeepTheirBuildTypeAndOperation() {
        // On-time run with operation audit on unaudited order 24, an IEP run on 21, and an event
        // run on 22 carrying opr audit and build type C.
        assertNull(service.onTimeBuildVoucher(ORDER, "audit", ids(24), null));
        assertNull(service.iepBuildVoucher(ORDER, ids(21)));
        assertNull(service.eventBuildVoucher(ORDER, ids(22), "{\"opr\": \"audit\", \"buildType\": \"C\"}", 0L));
        // An on-time run takes bills that are not audited yet.
        assertEquals(Arrays.asList("21 B generateVoucher", "22 C audit", "24 E generateVoucher"),
                rows("select concat_ws(' ', r.fsourcebillid, r.fbuildtype, t.foper) from t_ai_buildreport r join t_ai_daptracker t"
                        + " on t.fsourcebillid = r.fsourcebillid and t.fvoucherid = r.fglvoucherid order by r.fsourcebillid"));
    }

    @Test
    void schemeWithPageIdPreviewsAndSavesNothing() {
        assertNull(service.buildVoucher(ORDER, ids(21, 22), null, "{\"pageId\": \"page-1\"}"));
        // A second run shows only its own vouchers.
        assertNull(service.buildVoucher(ORDER, ids(21, 22), null, "{\"pageId\": \"page-1\"}"));
        // Neither preview run saved anything.
        assertEquals(0, count("select (select count(*) from t_gl_voucher) + (select count(*) from t_ai_bizvoucher)"
                + " + (select count(*) from t_ai_daptracker)"));
        // The second run replaced the page's content instead of adding to it, so there are two
        // vouchers, not four.
        List<Object> vouchers = JSON.parseArray(CacheHelper.getDistributeCache(CacheModule.PreviewVoucher).get("page-1"));
        assertEquals(2, vouchers.size());
        // Checked on the JSON text, so the key and value must be written exactly this way.
        assertTrue(vouchers.toString().contains("\"accountId\":6001"), vouchers.toString());
        // One entry a side for each order: order 21's two rows are merged, as in a direct run.
        assertEquals(4, vouchers.stream().mapToInt(v -> ((JSONObject) v).getJSONArray("entryRows").size()).sum());
    }

    @Test
    void templateMergingVouchersGivesOneVoucher() {
        // The merge script makes the template merge the orders' vouchers.
        DB.execute(null, "runscript from 'examples/builder-merge.sql'");
        assertNull(service.buildVoucher(ORDER, ids(21, 22)));
        // One voucher whose local debit is 1440 (order 21) plus 30 (order 22) = 1470, with four
        // entries.
        assertEquals(Collections.singletonList("1470.0000000000 4"),
                rows("select concat_ws(' ', fdebitlocamount, (select count(*) from t_gl_voucherentry e where e.fid = v.fid)) from t_gl_voucher v"));
        // Both orders' trackers point to the single merged voucher.
        assertEquals(1, count("select count(distinct fvoucherid) from t_ai_daptracker"));
        assertEquals(2, count("select count(*) from t_ai_daptracker t join t_gl_voucher v on v.fid = t.fvoucherid"));
    }

    @Test
    void mergeGLVouchersMergesTheVouchersOfAMergeCode() {
        DB.execute(null, "runscript from 'examples/builder-merge.sql'");
        // One voucher a customer: order 25 is a second one of customer 32, in yuan on the day of order 22.
        DB.execute(null, "update t_ai_vchtemplate set fjson = replace(fjson, '\"unionKey\": \"org\"', '\"unionKey\": \"customer\"') where fid = 711");
        // Order 25 is 2 × 5 = 10 yuan for customer 32.
        DB.execute(null, "merge into t_ex_saleorder (fid, fbillno, fbillstatus, forgid, fbizdate, fcurrencyid, fcustomerid)"
                + " values (25, 'SO-25', 'C', 100, '2024-03-10', 1, 32)");
        DB.execute(null, "merge into t_ex_saleorderentry (fentryid, fid, fqty, fprice) values (251, 25, 2, 5)");
        // One bill a run: each run saves its voucher at once.
        for (long id : new long[]{21, 22, 25}) {
            // Each run saves its voucher under merge code MC-1 for the later merge.
            assertNull(service.onTimeBuildVoucher(ORDER, null, ids(id), "{\"GenerateProcessKey\": \"MC-1\"}"));
        }
        assertEquals(3, count("select count(*) from t_gl_voucher"));
        // MC-2 matches no voucher, so nothing merges.
        assertNull(service.mergeGLVouchers("MC-2", ORDER));
        assertEquals(3, count("select count(*) from t_gl_voucher"));

        // Customer 31's order 21 stays at 1440, and customer 32's orders 22 and 25 merge into 30 +
        // 10 = 40.
        assertNull(service.mergeGLVouchers("MC-1", ORDER));
        // The stored entries of each voucher sum to its head; those of orders 22 and 25 are merged row by row.
        assertEquals(Arrays.asList("40.0000000000 40.0000000000 2", "1440.0000000000 1440.0000000000 2"),
                rows("select concat_ws(' ', fdebitlocamount, (select sum(e.flocaldebit) from t_gl_voucherentry e where e.fid = v.fid),"
                        + " (select count(*) from t_gl_voucherentry e where e.fid = v.fid)) from t_gl_voucher v order by fdebitlocamount"));
        // All three trackers, business vouchers and reports point to the surviving vouchers.
        assertEquals(3, count("select count(*) from t_ai_daptracker t join t_gl_voucher v on v.fid = t.fvoucherid"));
        assertEquals(3, count("select count(*) from t_ai_bizvoucher b join t_gl_voucher v on v.fid = b.fglvoucherid"));
        assertEquals(3, count("select count(*) from t_ai_buildreport r join t_gl_voucher v on v.fid = r.fglvoucherid"));
    }

    @Test
    void voucherEntityNames() {
        assertEquals("gl_voucher", service.getVoucherEntity(5L));
        assertEquals("ai_previewvoucher", service.getPreviewVoucherEntity(100L, 110L));
    }

    @Test
    void builtBillsAreNotBuiltAgainUntilTheirVoucherIsGone() {
        // The second run skips order 21 because it is already built.
        service.buildVoucher(ORDER, ids(21));
        service.buildVoucher(ORDER, ids(21));
        assertEquals(1, count("select count(*) from t_gl_voucher"));
        assertEquals(1, count("select count(*) from t_ai_bizvoucher"));
        // With the voucher and its tracker gone, the rebuild reuses the stored business voucher,
        // so there is still only one, now linked to a new GL voucher.
        DB.execute(null, "delete from t_gl_voucher");
        DB.execute(null, "delete from t_ai_daptracker");
        service.buildVoucher(ORDER, ids(21));
        assertEquals(1, count("select count(*) from t_ai_bizvoucher b join t_gl_voucher v on v.fid = b.fglvoucherid"));
        assertEquals(1, count("select count(*) from t_ai_bizvoucher"));
    }

    @Test
    void lockedBillsAndBillTypesWithoutTemplateAreLeftOut() {
        // While order 21 is locked the run leaves it out; the finally block releases the lock so
        // other code can take it.
        Set<Long> locked = MutexRequireUtil.requireMutexBatch(ORDER, ids(21));
        try {
            assertNull(service.buildVoucher(ORDER, ids(21, 22)));
        } finally {
            MutexRequireUtil.batchRelease(ORDER, locked);
        }
        assertEquals(Collections.singletonList("22"), rows("select fsourcebillid from t_ai_daptracker"));
        // A bill type without a template ends the job with a message instead of null.
        assertEquals("单据“ex_listbill”没有可用的凭证模板。", service.buildVoucher("ex_listbill", ids(1)));
    }

    @Test
    void submittingTemplateSubmitsAndEmptyStoredBizVoucherIsDropped() {
        // Adds a submit flag to template 711.
        DB.execute(null, "update t_ai_vchtemplate set fjson = replace(fjson, '\"acctOrgSet\"', '\"submit\": true, \"acctOrgSet\"') where fid = 711");
        // Stored business voucher 9 has no rows; the run drops it.
        DB.execute(null, "insert into t_ai_bizvoucher (fid, fbookid, fsourcebill, fsourcebillid, fglvoucherid) values (9, 150, 'ex_saleorder', 21, 0)");
        assertNull(service.buildVoucher(ORDER, ids(21)));
        assertEquals(0, count("select count(*) from t_ai_bizvoucher where fid = 9"));
        // The submitted voucher is in status B and has a number.
        assertEquals(1, count("select count(*) from t_gl_voucher where fbillstatus = 'B' and fnumber is not null"));
        assertEquals(1, count("select count(*) from t_ai_buildreport r join t_gl_voucher v on v.fid = r.fglvoucherid and v.fnumber = r.fglvoucherno"));
    }

    @Test
    void failedSaveOfAVoucherDeletesItAndReportsItsBill() {
        // Every GL voucher save now fails with the message "period closed".
        OperationServiceHelper.setValidator("gl_voucher", "save", id -> "period closed");
        assertNull(service.buildVoucher(ORDER, ids(21)));
        // The failed voucher leaves no GL voucher, business voucher or tracker behind.
        assertEquals(0, count("select (select count(*) from t_gl_voucher) + (select count(*) from t_ai_bizvoucher)"
                + " + (select count(*) from t_ai_daptracker)"));
        assertEquals(Collections.singletonList("21 period closed"), rows("select concat_ws(' ', fsourcebillid, fmessage) from t_ai_buildreport"));
    }

    @Test
    void failedFinalMergeIsReturnedAndTakesBackTheMergedVouchers() {
        DB.execute(null, "runscript from 'examples/builder-merge.sql'");
        OperationServiceHelper.setValidator("gl_voucher", "save", id -> "period closed");
        // The failed final merge is returned as the job's message, and the merged vouchers are
        // taken back.
        assertEquals("合并失败：period closed", service.buildVoucher(ORDER, ids(21, 22)));
        assertEquals(0, count("select (select count(*) from t_gl_voucher) + (select count(*) from t_gl_voucherentry)"
                + " + (select count(*) from t_ai_bizvoucher) + (select count(*) from t_ai_daptracker)"));
        // Each of the two orders gets its own failure report.
        assertEquals(2, count("select count(*) from t_ai_buildreport where fmessage = 'period closed'"));
    }

    @Test
    void failingRunIsReportedAndTakenBackAndItsProgressIsError() {
        // Throws instead of returning a message, so the failure reaches the run as an exception.
        OperationServiceHelper.setValidator("gl_voucher", "save", id -> {
            throw new IllegalStateException("database down");
        });
        assertNull(service.buildVoucher(ORDER, ids(21, 22), "{\"GenerateProcessKey\": \"K-1\"}"));
        assertEquals(0, count("select (select count(*) from t_gl_voucher) + (select count(*) from t_ai_bizvoucher)"
                + " + (select count(*) from t_ai_daptracker)"));
        assertEquals(Arrays.asList("21", "22"), rows("select fsourcebillid from t_ai_buildreport where fmessage like '%database down%' order by 1"));
        // The progress entry under key K-1 still reaches 100 after the failure.
        String progress = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess).get("K-1");
        assertEquals(100, JSON.parseObject(progress).getIntValue("currProgress"));
    }

    /**
     * Builds a set of bill ids; a repeated id collapses into one entry.
     */
    private static Set<Long> ids(long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return set;
    }

    /**
     * First column of the first row as a long, or 0 when the query returns no row.
     */
    private static long count(String sql) {
        return DB.query(null, sql, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * First column of every row as a string, in the query's order.
     */
    private static List<String> rows(String sql) {
        return DB.query(null, sql, rs -> {
            List<String> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
            return rows;
        });
    }
}
