/*
 * Runs the voucher build steps for single templates against an in-memory H2 database holding an
 * example book and rules, then checks the vouchers built and the error rows of the build report.
 * build() assembles a scheme with one book and one bill selection, parses it into a build context,
 * fills a task from that context, and runs six actions in order on a shared result. The report is
 * saved after the actions, so errors() can read its rows under the transaction id "rules" plus the
 * template id. Each build uses a different template id, so report rows from one build never mix
 * with another's.
 */
package kd.fi.ai.mservice.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.singletaskaction.AbstractSingleTaskAction;
import kd.fi.ai.mservice.builder.singletaskaction.BuildBizVoucherAction;
import kd.fi.ai.mservice.builder.singletaskaction.CompileTemplateAction;
import kd.fi.ai.mservice.builder.singletaskaction.CreateTaskPluginAction;
import kd.fi.ai.mservice.builder.singletaskaction.InitTaskVariableAction;
import kd.fi.ai.mservice.builder.singletaskaction.LoadSouceBillRowsAction;
import kd.fi.ai.mservice.builder.singletaskaction.SelectSourceEntityAction;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;

/**
 * The steps of a task from the compiled template to the vouchers built in memory, on the example book and the
 * templates of builder-rules.sql: accounts by mapping, directions by condition, the checks that keep a bill from its
 * voucher, and the choice of templates by their conditions.
 */
class BizVoucherRulesTest {

    @BeforeAll
    static void loadData() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the loaded
        // data lasts for every test; MODE=MySQL makes H2 accept MySQL syntax.
        System.setProperty("kd.db.url", "jdbc:h2:mem:BizVoucherRulesTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        // The book script is read from a path relative to the working directory, while the rules
        // script comes from the classpath.
        DB.execute(null, "runscript from 'examples/builder-book.sql'");
        DB.execute(null, "runscript from 'classpath:builder-rules.sql'");
    }

    @Test
    void accountByMappingDirectionByConditionTemplatesByCondition() {
        // Template 715 on bills 1 and 2: bill 1 gets two entries, both on account 1001, and bill 2
        // gets account 1002.
        SingleTaskResult result = build(715, 1L, 2L);
        assertEquals(Arrays.asList(1001L, 1001L), voucherOf(result, 1L).getEntryRows().stream().map(BizVoucherEntry::getAccountId).collect(Collectors.toList()));
        BizVoucherEntry bill2 = voucherOf(result, 2L).getEntryRows().get(0);
        assertEquals(1002L, bill2.getAccountId());
        assertEquals(new BigDecimal("100.00"), bill2.getLocalDebit());
        // Bill 1's first entry is a credit of 7.50 while bill 2's is a debit of 100.00, so the
        // same template picks a different direction for each bill.
        assertEquals(new BigDecimal("7.50"), voucherOf(result, 1L).getEntryRows().get(0).getLocalCredit());
        // Template selection is checked on its own: bill 1's candidates must include 711 and leave
        // out 713, and bill 2's must include 713.
        List<String> forBill1 = SelectTemplateUtil.getTemplateToList("ex_salebill", Arrays.asList(1L)).stream().map(t -> t.getId()).collect(Collectors.toList());
        List<String> forBill2 = SelectTemplateUtil.getTemplateToList("ex_salebill", Arrays.asList(2L)).stream().map(t -> t.getId()).collect(Collectors.toList());
        assertTrue(!forBill1.contains("713") && forBill1.contains("711"), forBill1.toString());
        assertTrue(forBill2.contains("713"), forBill2.toString());
    }

    @Test
    void billFailingACheckGetsItsErrorAndNoVoucher() {
        // Template 711 on bills 2 and 3 yields a voucher only for bill 2; bill 3's report holds
        // the error for producing no entry row.
        SingleTaskResult noAmount = build(711, 2L, 3L);
        assertEquals(Arrays.asList(2L), billsOf(noAmount));
        assertTrue(errors(711, 3L).contains("没有生成一条凭证分录，请检查凭证模板分录配置。"), errors(711, 3L));
        // Template 713 keeps bill 1 out through its applicability condition, which agrees with the
        // selection check in the other test.
        assertEquals(Arrays.asList(2L), billsOf(build(713, 1L, 2L)));
        assertTrue(errors(713, 1L).contains("单据不符合凭证模板的适用条件。"), errors(713, 1L));
        // Under 714, bill 2 gets no voucher at all, and the account check item's error row gives
        // the reason.
        assertEquals(0, build(714, 2L).getNewBizVouchers().size());
        assertTrue(errors(714, 2L).contains("Account 分录[2][6002]科目已被禁用"), errors(714, 2L));
    }

    /**
     * Runs the task's steps up to the vouchers built, on bills with nothing built yet.
     */
    private static SingleTaskResult build(long templateId, Long... billIds) {
        // One source-bill selection: bill type ex_salebill, the given bills, and only the template
        // under test.
        SelectedSourceBill bills = new SelectedSourceBill();
        bills.setEntityNumber("ex_salebill");
        bills.getBillIds().addAll(Arrays.asList(billIds));
        bills.getTemplateIds().add(templateId);
        SelectedAcctBook book = new SelectedAcctBook();
        book.setBookId(150L);
        book.setBizOrgId(100L);
        book.setPeriodId(202403L);
        book.getSelectedSourceBills().add(bills);
        // This transaction id is the key that errors() later filters the report on.
        BuildVchScheme scheme = new BuildVchScheme();
        scheme.setTransId("rules" + templateId);
        scheme.getSelectedBooks().add(book);
        BuildVchContext context = new BuildVchContext();
        context.setScheme(scheme);
        // These two calls turn the scheme into the books map that the next lines read, so they
        // must run before the task is filled.
        context.Initialize();
        context.ParseInputParameter();
        // The task takes book 150, its ex_salebill selection, the bill's metadata and the template
        // found by its id as a string.
        SingleTaskContext task = new SingleTaskContext();
        task.setBuildVchContext(context);
        task.setBookInfo(context.getBooks().get(150L));
        task.setSourceBill(task.getBookInfo().getSourceBills().get("ex_salebill"));
        task.setSrcEntityType(EntityMetadataCache.getDataEntityType("ex_salebill"));
        task.setTemplate(task.getSourceBill().getVchTemplates().get(String.valueOf(templateId)));
        task.getSrcBillIds().addAll(Arrays.asList(billIds));
        task.setShowInfo(100L, 0L);
        task.setOpr("generateVoucher");
        task.setBuildType("A");
        // The task is registered with the reporter before any action runs; SaveReoprt after the
        // actions writes the rows that errors() queries.
        context.getReporter().BeginTask(task);
        SingleTaskResult result = new SingleTaskResult();
        // Every bill starts out as needing a build, so none is skipped as already built.
        result.getSrcBillIdsNeedBuild().addAll(Arrays.asList(billIds));
        // The actions run in order: variables, plugin, template compilation, source entity
        // selection, row loading, then voucher building.
        for (AbstractSingleTaskAction action : Arrays.asList(new InitTaskVariableAction(task, result), new CreateTaskPluginAction(task, result),
                new CompileTemplateAction(task, result), new SelectSourceEntityAction(task, result), new LoadSouceBillRowsAction(task, result),
                new BuildBizVoucherAction(task, result))) {
            action.Do();
        }
        context.getReporter().SaveReoprt("gl");
        return result;
    }

    private static BizVoucher voucherOf(SingleTaskResult result, Long billId) {
        // Takes the first voucher whose source bill matches; get() throws when the bill has none,
        // which fails the test.
        return result.getNewBizVouchers().values().stream().filter(v -> billId.equals(v.getSourceBillId())).findFirst().get();
    }

    private static List<Long> billsOf(SingleTaskResult result) {
        // The tests compare this only with single-element lists, so the map's iteration order does
        // not matter.
        return result.getNewBizVouchers().values().stream().map(BizVoucher::getSourceBillId).collect(Collectors.toList());
    }

    private static String errors(long templateId, Long billId) {
        // Only Error-level rows for this template's transaction and this bill are read, with the
        // bill id passed in its string form.
        return DB.query(null, "select fcheckitem, fmessage from t_ai_buildreport where ftransid = ? and fsourcebillid = ? and ferrlevel = 'Error'",
                new Object[]{"rules" + templateId, billId.toString()}, rs -> {
                    // Each row becomes the check item, a space, the message and a newline, so
                    // tests can search the text with contains and print it whole on failure.
                    StringBuilder messages = new StringBuilder();
                    while (rs.next()) {
                        messages.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('\n');
                    }
                    return messages.toString();
                });
    }
}
