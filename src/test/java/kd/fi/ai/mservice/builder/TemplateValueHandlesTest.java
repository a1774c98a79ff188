/*
 * Loads the example book data into an in-memory H2 database once and builds one shared
 * BuildVchContext for a scheme of book 150, org 100, period 202403 and sales bill 1 with template
 * 701. It then checks what the context resolves: the book's name, org, currency, period dates,
 * amount digits and exchange rates, and the template's header fields. The other tests open a fresh
 * SingleTaskContext on that context through newTask and wrap fields of the template's first entry
 * in value handles. They evaluate those handles with evaluate, which queries the bill's rows with
 * one aliased column per distinct handle variable and asks each handle for its value on each row.
 * The tests only read the shared data, except one that changes a bill's customer and restores it
 * in a finally block.
 */
package kd.fi.ai.mservice.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MeasureUnitGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriAmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriCurrencyGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/** Part 1 of the voucher builder on the example data: the book and the template of a run, and the template's value handles on bill rows. */
class TemplateValueHandlesTest {

    /**
     * Built once in loadRun and only read by the tests, so every test sees the same book, bill and
     * template.
     */
    private static BuildVchContext context;

    @BeforeAll
    static void loadRun() {
        // The URL must be set before the first DB call. DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections, so the script's rows last for every test of the
        // class.
        System.setProperty("kd.db.url", "jdbc:h2:mem:TemplateValueHandlesTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DB.execute(null, "runscript from 'examples/builder-book.sql'");
        // The selection nests three levels: the bills (entity, bill ids, template ids), inside a
        // book (book, org, period), inside the scheme with its trans id.
        SelectedSourceBill bills = new SelectedSourceBill();
        bills.setEntityNumber("ex_salebill");
        bills.getBillIds().add(1L);
        bills.getTemplateIds().add(701L);
        SelectedAcctBook book = new SelectedAcctBook();
        book.setBookId(150L);
        book.setBizOrgId(100L);
        book.setPeriodId(202403L);
        book.getSelectedSourceBills().add(bills);
        BuildVchScheme scheme = new BuildVchScheme();
        scheme.setTransId("t1");
        scheme.getSelectedBooks().add(book);
        context = new BuildVchContext();
        context.setScheme(scheme);
        // Both calls run, in this order, before any test reads getBooks; the tests expect the
        // book, its source bill and template 701 to be loaded by then.
        context.Initialize();
        context.ParseInputParameter();
    }

    @Test
    void bookWithPeriodCurrencyRateAndTemplateIsLoaded() {
        AcctBookInfo book = context.getBooks().get(150L);
        assertEquals("Head office-Main book", book.getBookName());
        assertEquals(100L, book.getAcctOrgId());
        assertEquals(1L, book.getCyId());
        // The dates are compared as epoch milliseconds, so period 202403 must give the whole of
        // March 2024 at midnight in the JVM's default zone, the zone java.sql.Date.valueOf uses.
        assertEquals(java.sql.Date.valueOf("2024-03-01").getTime(), book.getSelectDateStart().getTime());
        assertEquals(java.sql.Date.valueOf("2024-03-31").getTime(), book.getSelectDateEnd().getTime());
        assertEquals(202403L, book.getCurrentPeriod().getPkValue());
        assertEquals(2, context.GetAmountDigits(book.getCyId()));
        // The same pair, currency 2 to currency 1 under rate table 140, gives 7.2 on 2024-03-05
        // and 7.1 on 2024-02-01, so the rate depends on the date. stripTrailingZeros lets a stored
        // scale such as 7.2000 equal 7.2, because BigDecimal.equals also compares scale.
        assertEquals(new BigDecimal("7.2"), context.GetExchangeRate(140L, 2L, 1L, java.sql.Date.valueOf("2024-03-05")).stripTrailingZeros());
        assertEquals(new BigDecimal("7.1"), context.GetExchangeRate(140L, 2L, 1L, java.sql.Date.valueOf("2024-02-01")).stripTrailingZeros());
        // Templates are keyed by their id as a string, "701", not by the long value.
        VCHTemplate template = book.getSourceBills().get("ex_salebill").getVchTemplates().get("701");
        assertEquals("T-SALE", template.getBillNo());
        assertEquals("ex_salebill", template.getSourceBill());
        assertEquals("org", template.getAcctOrgSet());
    }

    @Test
    void constantFieldAndFormulaItemsOnSourceRows() {
        SingleTaskContext task = newTask();
        VchTplEntry entry = task.getTemplate().getBizGroups().get(0).getVchEntrys().get(0);
        // Insertion order fixes the order of the handles, and evaluate gives column aliases in
        // that order.
        Map<String, AbstractGetValueHandle<?>> handles = new LinkedHashMap<>();
        handles.put("amount", new OriAmountGetHandle(task, entry.getOriAmountSet()));
        handles.put("currency", new OriCurrencyGetHandle(task, entry.getCurrency()));
        // The same handle type is fed a literal variable instead of the entry's currency field; it
        // is expected to give the book's currency 1 rather than the bill's currency 2.
        handles.put("bookCurrency", new OriCurrencyGetHandle(task, "@bookCurrencyID"));
        handles.put("unit", new MeasureUnitGetHandle(task, entry.getMeasureUnit()));
        AsstGetHandle assist = new AsstGetHandle(task, entry.getAsst());
        // The dimension mapping is chosen by date: 2024-03-05 gives dimension value 5001 here,
        // while 2024-08-01 in the next test gives 5002.
        assist.SetFlexMappingData(java.sql.Date.valueOf("2024-03-05"));
        handles.put("assist", assist);

        List<Map<String, Object>> values = evaluate(handles);
        // Bill 1 has two entry rows, so evaluate returns one value map per row.
        assertEquals(2, values.size());
        // compareTo ignores scale, so a stored 7.50 still matches 7.5.
        assertEquals(0, new BigDecimal("7.5").compareTo((BigDecimal) values.get(0).get("amount")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) values.get(1).get("amount")));
        assertEquals(2L, values.get(0).get("currency"));
        assertEquals(1L, values.get(0).get("bookCurrency"));
        assertEquals(7L, values.get(1).get("unit"));
        // The assist handle yields FlexEntireData; flexValues flattens it to flex field name and
        // value.
        Map<String, Object> dimensions = flexValues((FlexEntireData) values.get(0).get("assist"));
        assertEquals("Retail", dimensions.get("f0001"));
        assertEquals(5001L, dimensions.get("f0002"));
    }

    @Test
    void dimensionValuesFromMappings() {
        SingleTaskContext task = newTask();
        AsstGetHandle assist = new AsstGetHandle(task, task.getTemplate().getBizGroups().get(0).getVchEntrys().get(0).getAsst());
        Map<String, AbstractGetValueHandle<?>> handles = new HashMap<>();
        handles.put("assist", assist);
        assist.SetFlexMappingData(java.sql.Date.valueOf("2024-08-01"));
        // Same handle, later mapping date, so the second dimension becomes 5002 instead of 5001.
        assertEquals(5002L, flexValues((FlexEntireData) evaluate(handles).get(0).get("assist")).get("f0002"));

        // Customer 33 has no mapping, so the dimension set comes back empty. The finally block
        // puts customer 31 back because the database is shared by all tests and their order is not
        // fixed.
        DB.execute(null, "update t_ex_salebill set fcustomerid = 33 where fid = 1");
        try {
            Map<String, Object> dimensions = flexValues((FlexEntireData) evaluate(handles).get(0).get("assist"));
            assertTrue(dimensions.isEmpty(), dimensions.toString());
        } finally {
            DB.execute(null, "update t_ex_salebill set fcustomerid = 31 where fid = 1");
        }
    }

    /**
     * Keyed by flex field name; if two entries share a field, the later value overwrites the
     * earlier one.
     */
    private static Map<String, Object> flexValues(FlexEntireData data) {
        Map<String, Object> values = new HashMap<>();
        data.getFlexDatas().forEach(d -> values.put(d.getProperty().getFlexField(), d.getValue()));
        return values;
    }

    /**
     * Each test gets a new task, so handles never share task state. The task is bound to the
     * shared context, book 150, its ex_salebill source bill, that entity's metadata and template
     * 701, then to org 100 for the display and voucher settings.
     */
    private static SingleTaskContext newTask() {
        SingleTaskContext task = new SingleTaskContext();
        task.setBuildVchContext(context);
        task.setBookInfo(context.getBooks().get(150L));
        task.setSourceBill(task.getBookInfo().getSourceBills().get("ex_salebill"));
        task.setSrcEntityType(EntityMetadataCache.getDataEntityType("ex_salebill"));
        task.setTemplate(task.getSourceBill().getVchTemplates().get("701"));
        task.setShowInfo(100L, 0L);
        task.setEnableBizVoucher();
        task.setEnableBizVoucherByOrg(100L);
        task.setVoucherByAcct(100L);
        return task;
    }

    /** Selects the handles' variables of bill 1, as the task selects its source rows, and gets each handle's value on each row. */
    private static List<Map<String, Object>> evaluate(Map<String, AbstractGetValueHandle<?>> handles) {
        // Maps each distinct handle variable to its column alias; the linked map keeps aliases in
        // order of first appearance.
        Map<String, String> aliases = new LinkedHashMap<>();
        // id and entryentity.id come first, so each result row stands for one entry row of the
        // bill.
        StringBuilder select = new StringBuilder("id,entryentity.id");
        for (AbstractGetValueHandle<?> handle : handles.values()) {
            for (IVariableMode var : handle.getVars()) {
                if (!aliases.containsKey(var.getVar())) {
                    // The alias number is the map size before the put. Example: handles with
                    // variables a, b and then b, c give a→f0, b→f1, c→f2, and the repeated b is
                    // selected only once.
                    aliases.put(var.getVar(), "f" + aliases.size());
                    // The cast requires every variable of these handles to be a
                    // SourceBillFieldMode; the full property name lets a field on the entry be
                    // reached from the bill.
                    select.append(',').append(((SourceBillFieldMode) var).getFullPropName()).append(" f").append(aliases.size() - 1);
                }
            }
        }
        // Only bill 1 is queried, so every value comes from its rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("ex_salebill", select.toString(), new QFilter("id", "=", 1L).toArray());
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // Handles look values up by variable name, so each variable is mapped to the property of
        // its alias column in the queried row type.
        aliases.forEach((var, alias) -> fldProperties.put(var, rows.getDynamicObjectType().getProperty(alias)));
        List<Map<String, Object>> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> rowValues = new HashMap<>();
            // Each handle reads its value from the row through the variable-to-property map; the
            // third argument is passed as null.
            handles.forEach((name, handle) -> rowValues.put(name, handle.GetVchFldValue(fldProperties, row, null)));
            values.add(rowValues);
        }
        return values;
    }
}
