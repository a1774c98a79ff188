/*
 * Runs the event pipeline on the example configuration in order: dispatching bills to event rules,
 * building event heads and lines, then writing business dimension data. A one-time setup loads the
 * script plus an extra bill, and each test starts from empty event and failure tables and a fresh
 * job context for request 9. Tests that change rule or dimension configuration first drop the
 * matching ThreadCache entry so the services read the change. Each then restores the rows and
 * drops the entry again in a finally block, so later tests see the original setup. The rows helper
 * from XLAAndGLVoucherTest reads query results as lists of column values.
 */
package kd.fi.v2.fah.event.mservice.service;

import static kd.fi.v2.fah.event.mservice.service.XLAAndGLVoucherTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.log.FahBgTaskLogger;

/**
 * The event pipeline on the example configuration (examples/fah-event.sql): dispatch, event heads
 * and lines, business dimension data.
 */
class EventPipelineTest {

    /**
     * Request id 9 ties the context, the logger and the frequestid values checked in the failure
     * and no-event tables.
     */
    private static final long REQUEST_ID = 9L;
    private FahJobContext context;

    @BeforeAll
    static void data() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:EventPipelineTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DB.execute(FAHCommonConstant.AI, "runscript from 'examples/fah-event.sql' charset 'UTF-8'");
        // Bill 4 belongs to org 200, which has no dispatch scheme.
        sql("insert into t_fah_demo_bill (fid, fbillno, forg, fbiztype) values (4, 'DEMO-004', 200, 'A')");
    }

    @BeforeEach
    void context() {
        // Clearing these tables makes each test's row checks see only the rows that test wrote.
        // The one-time setup data stays in place.
        for (String table : new String[]{"t_fah_event_header", "t_fah_event_line", "t_fah_event_line_err", "t_fah_task_failbill"}) {
            sql("delete from " + table);
        }
        context = new FahJobContext();
        context.setRequestId(REQUEST_ID);
        context.setFahBgTaskLogger(new FahBgTaskLogger(REQUEST_ID, BackgroundTaskTypeEnum.Common_Create_Event));
    }

    /**
     * dispatchSchemeEvtRules reports each dispatched rule through the consumer. Passing
     * params::add collects them in the order the service emits them.
     */
    private List<EventGenerateParam> dispatch(Long... billIds) {
        List<EventGenerateParam> params = new ArrayList<>();
        new MatchEventRuleServiceImpl2(FahEventGenOprEnum.CREATE_EVENT).dispatchSchemeEvtRules("fah_demo_bill", Arrays.asList(billIds), context, params::add);
        return params;
    }

    /** Dispatches the bills and builds their event heads, and the lines of each saved batch as the job manager does. */
    private List<Long> buildEvents(Long... billIds) {
        BuildEvtDataServiceImpl3 service = new BuildEvtDataServiceImpl3(REQUEST_ID, FahEventGenOprEnum.CREATE_EVENT);
        List<Long> heads = new ArrayList<>();
        // The callback must be set before buildEvtData, which calls it with the head ids of each
        // saved batch. Every id that buildEvtLineByRequest returns for that batch is appended to
        // the result.
        service.setExecuteFunctions((task, headIds) -> heads.addAll(service.buildEvtLineByRequest(headIds, REQUEST_ID, context)));
        for (EventGenerateParam param : dispatch(billIds)) {
            service.buildEvtData(param, context);
        }
        return heads;
    }

    @Test
    void dispatchHandsEachBillToItsRuleAndRecordsTheBillsNoRuleMatches() {
        List<EventGenerateParam> params = dispatch(1L, 2L, 3L, 4L);

        // Of the four bills, only 1 and 2 reach a rule, giving one parameter each. The TreeMap
        // sorts rules by id so the printed map is stable.
        assertEquals(2, params.size());
        Map<Long, Collection<Long>> billsByRule = new TreeMap<>();
        params.forEach(p -> billsByRule.put(p.getRuleId(), p.getBillIds()));
        assertEquals("{30=[1], 31=[2]}", billsByRule.toString());
        EventGenerateParam param = params.get(0);
        assertEquals("fah_demo_bill", param.getBillType());
        assertEquals(10L, param.getDispatchId());
        assertEquals("fah_demo_bill", param.getSourceEntry());
        // The source entry is the bill entity itself, so the entry ids are the bill ids.
        assertEquals(param.getBillIds(), param.getBillEntryIds());
        assertEquals(0, param.getSrcSysType());
        // Bill 3 has business type X, which no rule matches, and its message states the condition
        // value. Bill 4's org 200 has no dispatch scheme, so it gets a different category and no
        // message.
        assertEquals(Arrays.asList(
                Arrays.asList(3L, "UNMATCHED_GEN_RULE", "单据“fah_demo_bill”的“fah_demo_bill”未匹配到有效的分流规则，条件值：biztype=X"),
                Arrays.asList(4L, "UNMATCHED_DISPATCH_RULE", null)),
                rows("select fbillid, fcategory, fmsg from t_fah_task_failbill where frequestid = 9 order by fbillid"));
    }

    @Test
    void dispatchChecksTheRuleDatesAndRecordsBillsThatNeedNoEvent() {
        // Business type N needs no event; type E's rule data expired; type L's rule data has no target rule.
        sql("insert into t_fah_demo_bill (fid, fbillno, forg, fbiztype) values (5, 'DEMO-005', 100, 'N'), (6, 'DEMO-006', 100, 'E'), (7, 'DEMO-007', 100, 'L')");
        // The three rules cover three cases. Rule 14 has fneedgenevt '0'. Rule 15's expire date is
        // long past. Rule 16 points to group 29, which the comment above says has no target rule.
        sql("insert into t_fah_dispatch_rule (fid, fzoneid, forgid, fcondvalues, feffectdate, fexpiredate, fneedgenevt, fgrpid) values"
                + " (14, 11, 0, 'N', '2000-01-01', '2999-12-31', '0', null), (15, 11, 0, 'E', '2000-01-01', '2001-01-01', '1', 20),"
                + " (16, 11, 0, 'L', '2000-01-01', '2999-12-31', '1', 29)");
        // Dispatch scheme 10 is cached, so the entry is dropped to make the new rules visible.
        ThreadCache.remove("fah.evtDisScheme.10");
        try {
            assertTrue(dispatch(5L, 6L, 7L).isEmpty());
        } finally {
            sql("delete from t_fah_dispatch_rule where fid in (14, 15, 16)");
            ThreadCache.remove("fah.evtDisScheme.10");
        }
        // Only the expired and target-less cases count as failures. Bill 5 instead lands in
        // t_fah_task_noevtbill with its bill number, dispatch 10 and the condition value
        // biztype=N.
        assertEquals(Arrays.asList(Arrays.asList(6L, "UNMATCHED_GEN_RULE"), Arrays.asList(7L, "UNMATCHED_GEN_RULE")),
                rows("select fbillid, fcategory from t_fah_task_failbill order by fbillid"));
        assertEquals(Arrays.asList(Arrays.asList(9L, 5L, "DEMO-005", "fah_demo_bill", 5L, 10L,
                "biztype=N")),
                rows("select frequestid, fbillid, fbillno, fentityname, fentryid, fdispatchid, fmsg from t_fah_task_noevtbill"));
    }

    @Test
    void buildEvtDataWritesTheHeadsAndLinesOfTheDispatchedBills() {
        List<Long> heads = buildEvents(1L, 2L);

        // One head id comes back per dispatched bill, since bills 1 and 2 each got their own rule.
        assertEquals(2, heads.size());
        assertEquals(Arrays.asList(
                Arrays.asList(9L, 30L, 10L, "fah_demo_bill", 1L, "DEMO-001", "fah_demo_bill", 1L, 100L, "SL", "4"),
                Arrays.asList(9L, 31L, 10L, "fah_demo_bill", 2L, "DEMO-002", "fah_demo_bill", 2L, 100L, "SL", "4")),
                rows("select frequestid, fruleid, fdispatchid, fsrc_billtype, fsrc_billid, fsrc_billno, fsourceentry, fsourceentryid,"
                        + " forgid, fcreatestage, fstatus from t_fah_event_header order by fsrc_billid"));
        // Bill 1's two entries come from line rule 301 and bill 2's single entry from rule 311.
        // The amount is cast to varchar so the check also covers the stored scale of ten decimals.
        assertEquals(Arrays.asList(
                Arrays.asList(1L, 301L, 11L, "10.0000000000", 1L),
                Arrays.asList(1L, 301L, 12L, "20.0000000000", 1L),
                Arrays.asList(2L, 311L, 21L, "30.0000000000", 1L)),
                rows("select h.fsrc_billid, l.fsrclineruleid, l.fsrcbillentryid, cast(l.famount as varchar), l.fcurrencyid"
                        + " from t_fah_event_line l, t_fah_event_header h where h.fid = l.fid order by l.fsrcbillentryid"));
        // The bills already have their events: a second run builds no more heads.
        assertTrue(buildEvents(1L, 2L).isEmpty());
    }

    @Test
    void failedRulesAndLinesAreRecordedOnTheBillsAndHeads() {
        // Rule 30 loses its accounting rule; rule 31 reads its amount from an entry the bill does not have.
        sql("update t_fah_acct_rule set fevtruleid = 0 where fid = 300");
        sql("update t_fah_evtline_gen_rule set famountfield = 'nosuch.amount' where fentryid = 311");
        ThreadCache.remove("fah.xlaRuleModel.30");
        ThreadCache.remove("fah.evtRuleModel.31");
        try {
            // No head id is returned: bill 1 fails at the head and bill 2's line fails.
            assertTrue(buildEvents(1L, 2L).isEmpty());
        } finally {
            sql("update t_fah_acct_rule set fevtruleid = 30 where fid = 300");
            sql("update t_fah_evtline_gen_rule set famountfield = 'amount' where fentryid = 311");
            ThreadCache.remove("fah.xlaRuleModel.30");
            ThreadCache.remove("fah.evtRuleModel.31");
        }
        // Bill 1 fails as a whole and gets no head. Bill 2's head stays at stage EVT with status
        // '3', and the line error names the missing amount field of line rule 311.
        assertEquals(Arrays.asList(Arrays.asList(1L, "EVT_HEAD_HAS_FAILED", "核算规则未配置或被禁用，请检查。")),
                rows("select fbillid, fcategory, fmsg from t_fah_task_failbill where fcategory <> 'UNMATCHED_GEN_RULE'"));
        assertEquals(Arrays.asList(Arrays.asList(2L, "EVT", "3")), rows("select fsrc_billid, fcreatestage, fstatus from t_fah_event_header"));
        assertEquals(Arrays.asList(Arrays.asList(311L, "单据上找不到金额字段“nosuch.amount”。")),
                rows("select fsrclineruleid, fmsg from t_fah_event_line_err"));
    }

    @Test
    void buildEventBizDimDataWritesTheDimensionsAndStatusOfTheEvents() {
        List<Long> heads = buildEvents(1L, 2L);
        Long event1 = heads.get(0);
        Long event2 = heads.get(1);
        OperationResult result = new OperationResult();

        // The Set of heads handed over here is the event head ids that buildEvents returned.
        new BuildEventBizDataService(result).buildEventBizDimData(new HashSet<>(heads));

        // Entry 12 has no customer, which the dimension requires: its line fails with the reason, and
        // event 1's rows stay inactive.
        assertEquals(Arrays.asList(
                Arrays.asList(event1, 11L, 1, "1", null, 500L, "0"),
                Arrays.asList(event1, 12L, 0, "2", "{60:\"单据上对应字段值为空，无法获取业务维度值。\"}", 0L, "0"),
                Arrays.asList(event2, 21L, 1, "1", null, 700L, "1")),
                rows("select d.ftrans_batch_id, l.fsrcbillentryid, d.fdimcnt, d.fstatus, d.fmsg, d.fcustomer, d.factive"
                        + " from t_fah_bizdata_50 d, t_fah_event_line l where l.fentryid = d.evtLineId order by l.fsrcbillentryid"));
        // The header's fbizstatus follows its lines: '2' for event 1, which has a failed line, and
        // '1' for event 2.
        assertEquals(Arrays.asList(Arrays.asList(event1, "2"), Arrays.asList(event2, "1")),
                rows("select fid, fbizstatus from t_fah_event_header order by fid"));
        // Both lists are checked as non-empty before the first error is read. The error carries
        // event 1's id and a message prefixed with "EVT-" and that id, and only event 2 counts as
        // a success.
        assertFalse(result.getSuccessPkIds().isEmpty() || result.getAllErrorOrValidateInfo().isEmpty());
        IOperateInfo error = result.getAllErrorOrValidateInfo().get(0);
        assertEquals(event1, error.getPkValue());
        assertEquals("EVT-" + event1 + "：创建业务维度失败。", error.getMessage());
        assertEquals(Arrays.asList(event2), result.getSuccessPkIds());
    }

    @Test
    void aDisabledDimensionGroupIsSkippedLikeAMissingOne() {
        List<Long> heads = buildEvents(1L, 2L);
        // Disabling dimension group type 50 and dropping its cached entry makes both service
        // variants treat it as absent.
        sql("update t_fah_dimgrp_type set fenable = '0' where fid = 50");
        ThreadCache.remove("fah.bizDimGrpType.50");
        try {
            // No line gets dimension values, so no event fails: both need none (status 0).
            new BuildEventBizDataService(new OperationResult()).buildEventBizDimData(new HashSet<>(heads));
            assertEquals(Arrays.asList(Arrays.asList("0"), Arrays.asList("0")), rows("select fbizstatus from t_fah_event_header"));
            // BuildEventBizDataServiceImpl2 takes the head ids as a List and must leave the same
            // status '0' on both heads.
            new BuildEventBizDataServiceImpl2(new OperationResult()).buildEventBizDimData(heads);
            assertEquals(Arrays.asList(Arrays.asList("0"), Arrays.asList("0")), rows("select fbizstatus from t_fah_event_header"));
        } finally {
            sql("update t_fah_dimgrp_type set fenable = '1' where fid = 50");
            ThreadCache.remove("fah.bizDimGrpType.50");
        }
    }

    private static void sql(String sql) {
        // Every statement runs on the AI route used to load the example script.
        DB.execute(FAHCommonConstant.AI, sql);
    }
}
