package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rules the jobs rest on: select forms, filters on entries and references, upsert with entries, beans. */
class OrmTest {

    @BeforeAll
    static void data() {
        System.setProperty("kd.db.url", "jdbc:h2:mem:OrmTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DB.execute(null, "insert into t_bd_account (fid, fnumber, fname) values (50, '1001', 'Cash'), (51, '1002', 'Bank')");
        DB.execute(null, "insert into t_test_ormbill (fid, fbillno, faccountid) values (1, 'A', 50), (2, 'B', 51), (3, 'C', 0)");
        DB.execute(null, "insert into t_test_ormbillentry (fentryid, fid, fqty) values (11, 1, 3), (12, 1, 3), (21, 2, 7)");
    }

    @Test
    void selectFormsAndFilters() {
        // A filter on an entry that no item selects matches a header once, however many rows match.
        DynamicObjectCollection rows = QueryServiceHelper.query("test_ormbill", "id, billno, account, account.name acct",
                new QFilter[] {new QFilter("entries.qty", "=", 3)});
        assertEquals(1, rows.size());
        assertEquals(50L, rows.get(0).getLong("account"));
        assertEquals("Cash", rows.get(0).getString("acct"));
        // A selected entry gives a row per entry row, and the filter then keeps entry rows.
        try (DataSet ds = QueryServiceHelper.queryDataSet("t", "test_ormbill", "billno, entries.qty, entries.id", new QFilter[] {
                new QFilter("account.number", "like", "100%"), new QFilter("entries.qty", ">", 1), new QFilter("id", "<", 100)}, "entries.id desc")) {
            List<String> got = new ArrayList<>();
            for (Row row : ds) {
                got.add(row.getString("billno") + row.get("entries.qty") + ":" + row.getLong("entries.id"));
            }
            assertEquals(Arrays.asList("B7:21", "A3:12", "A3:11"), got);
        }
        // and/or change the filter itself: (A and qty=3) or C.
        QFilter filter = new QFilter("billno", "=", "A");
        filter.and(new QFilter("entries.qty", "=", 3));
        filter.or(new QFilter("billno", "in", Collections.singleton("C")));
        assertEquals(Arrays.asList(1L, 3L), QueryServiceHelper.queryPrimaryKeys("test_ormbill", filter.toArray(), "id", -1));
        assertEquals(Collections.singletonList(2L), QueryServiceHelper.queryPrimaryKeys("test_ormbill",
                QFilter.sqlExpress("id", "in", "select fid from t_test_ormbillentry where fqty = 7").toArray(), null, -1));
        assertFalse(QueryServiceHelper.exists("test_ormbill", new QFilter("id", "in", new ArrayList<>()).toArray()));
    }

    @Test
    void saveUpsertsWithEntries() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_ormbill");
        bill.set("id", 900L);
        bill.set("billno", "N");
        bill.set("account_id", 51L);
        for (int i = 1; i <= 2; i++) {
            DynamicObject line = bill.getDynamicObjectCollection("entries").addNew();
            line.set("qty", i);
            line.getDynamicObjectCollection("types").addNew().set("fbasedataid_id", 70L + i);
            line.getDynamicObjectCollection("subs").addNew().set("note", "n" + i);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle("900", "test_ormbill", "billno");
        assertEquals("Bank", loaded.getString("account.name"));
        assertEquals(BigDecimal.ZERO, loaded.getBigDecimal("amount").stripTrailingZeros());
        DynamicObjectCollection lines = loaded.getDynamicObjectCollection("entries");
        assertEquals(2, lines.size());
        assertEquals(72L, lines.get(1).getDynamicObjectCollection("types").get(0).getLong("fbasedataid_id"));
        assertEquals("n2", lines.get(1).getDynamicObjectCollection("subs").get(0).getString("note"));

        lines.remove(0);
        loaded.set("billno", "N2");
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        assertEquals(1, count("t_test_ormbillentry where fid = 900"));
        assertEquals(1, count("t_test_ormbillsub"));
        assertEquals(1, count("t_test_ormbillentry_types where fbasedataid = 72"));
        assertEquals(0, count("t_test_ormbillentry_types where fbasedataid = 71"));
        assertEquals(1, count("t_test_ormbill where fbillno = 'N2'"));
    }

    @Test
    void beansAndOperations() {
        IDataEntityType type = OrmUtils.getDataEntityType(Bill.class);
        Bill bill = new Bill();
        bill.setBillno("P");
        bill.setAccountId(50L);
        Line line = new Line();
        line.setQty(4);
        bill.setEntries(Collections.singletonList(line));
        SaveServiceHelper.save(type, new Object[] {bill});
        assertTrue(bill.getId() > 0 && line.getId() > 0);

        Bill loaded = (Bill) BusinessDataServiceHelper.load(new Object[] {bill.getId()}, type)[0];
        assertEquals("P", loaded.getBillno());
        assertEquals(50L, loaded.getAccountId());
        assertEquals(4, loaded.getEntries().get(0).getQty());

        OperationServiceHelper.setValidator("test_ormbill", "submit", pk -> pk.equals(2L) ? "locked" : null);
        OperationResult result = OperationServiceHelper.executeOperate("submit", "test_ormbill", new Object[] {1L, 2L, 999L}, OperateOption.create());
        assertFalse(result.isSuccess());
        assertEquals(Collections.singletonList(1L), result.getSuccessPkIds());
        assertEquals(Arrays.asList(2L, 999L), Arrays.asList(result.getAllErrorOrValidateInfo().get(0).getPkValue(),
                result.getAllErrorOrValidateInfo().get(1).getPkValue()));
        assertEquals(1, count("t_test_ormbill where fbillstatus = 'B'"));
        assertTrue(OperationServiceHelper.executeOperate("delete", "test_ormbill", new Object[] {bill.getId()}, null).isSuccess());
        assertEquals(0, count("t_test_ormbillentry where fid = " + bill.getId()));
    }

    private static int count(String from) {
        return DB.query(null, "select count(1) from " + from, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    public static class Bill {
        private long id;
        private String billno;
        private Long accountId;
        private List<Line> entries;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getBillno() {
            return billno;
        }

        public void setBillno(String billno) {
            this.billno = billno;
        }

        public Long getAccountId() {
            return accountId;
        }

        public void setAccountId(Long accountId) {
            this.accountId = accountId;
        }

        public List<Line> getEntries() {
            return entries;
        }

        public void setEntries(List<Line> entries) {
            this.entries = entries;
        }
    }

    public static class Line {
        private long id;
        private int qty;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public int getQty() {
            return qty;
        }

        public void setQty(int qty) {
            this.qty = qty;
        }
    }
}
