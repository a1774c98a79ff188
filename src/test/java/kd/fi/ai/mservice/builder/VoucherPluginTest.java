/*
 * Takes one general-ledger voucher, built from business voucher b1 of sales bill 1, through
 * DefaultVchPlugin: assigning ids, numbering, saving, reloading, deleting, and saving its entries
 * alone. The test fills a SingleTaskResult by hand and links b1 to GL voucher g1 through the
 * biz-group-to-GL map. Through that link, setVoucherId is expected to give the business voucher
 * the new GL id. The steps depend on order: numbering and saving come after the ids are set, and
 * the entry-only save runs after the voucher is deleted.
 */
package kd.fi.ai.mservice.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherGroupKey;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.plugin.DefaultVchPlugin;

/** Ids, numbers, saving, loading and deleting of built vouchers through the default voucher plug-in. */
class VoucherPluginTest {

    static {
        // A static initializer sets the URL when the class loads, before any DB call.
        System.setProperty("kd.db.url", "jdbc:h2:mem:VoucherPluginTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    @Test
    void glAndBusinessVouchersSaveLoadAndDelete() {
        SingleTaskContext task = new SingleTaskContext();
        task.setBuildVchContext(new BuildVchContext());
        BizVoucher bizVoucher = new BizVoucher();
        bizVoucher.setTmpGuid("b1");
        bizVoucher.setSourceBill("ex_salebill");
        bizVoucher.setSourceBillId(1L);
        // One business row on each side, 47.5 each, so the business voucher balances.
        bizVoucher.getEntryRows().add(bizEntry(0, "47.5"));
        bizVoucher.getEntryRows().add(bizEntry(1, "47.5"));
        GLVoucher glVoucher = new GLVoucher();
        glVoucher.setTmpGuid("g1");
        glVoucher.setOrgId(100L);
        glVoucher.setPeriodId(202403L);
        // The GL rows mirror them: the first is a 47.5 debit, the second a 47.5 credit.
        glVoucher.getEntryRows().add(glEntry("47.5", "0"));
        glVoucher.getEntryRows().add(glEntry("0", "47.5"));
        SingleTaskResult result = new SingleTaskResult();
        result.getBookResult().getNewBizVouchers().put("b1", bizVoucher);
        // Group key of book 150, org 100, period 202403 and template 701, with the other parts
        // left null.
        result.getBookResult().getGlVouchers().put(new GLVoucherGroupKey(150L, 100L, 202403L, null, null, 701L, null), glVoucher);
        // Links business voucher b1 to GL voucher g1 by their temporary guids.
        result.getBookResult().getBizGroupToGlMap().put("b1", "g1");
        List<IVoucher<?>> glVouchers = Collections.singletonList(glVoucher);
        DefaultVchPlugin plugin = new DefaultVchPlugin();

        // Arguments are the entity name, the head table and the entry table. The voucher gets a
        // new id, and the id is copied to the business voucher linked through b1.
        plugin.setVoucherId("gl_voucher", "t_gl_voucher", "t_gl_voucherentry", glVouchers, task, result);
        assertEquals(glVoucher.getId(), bizVoucher.getGlVoucherId());
        // Entry rows carry the head's id, and sequences start at 1, so the second row's seq is 2.
        assertEquals(glVoucher.getId(), glVoucher.getEntryRows().get(1).getId());
        assertEquals(2, glVoucher.getEntryRows().get(1).getSeq());
        // The second list is empty; the only voucher gets the first number, "0001".
        plugin.setGlvoucherBillNo(new ArrayList<>(glVouchers), new ArrayList<>(), task);
        assertEquals("0001", glVoucher.getNumber());
        plugin.saveGlvoucher(task, glVouchers);

        GLVoucher loaded = (GLVoucher) BusinessDataServiceHelper.load(new Object[]{glVoucher.getId()}, OrmUtils.getDataEntityType(GLVoucher.class))[0];
        assertEquals("0001", loaded.getNumber());
        assertEquals(100L, loaded.getOrgId());
        assertEquals(2, loaded.getEntryRows().size());
        // Entry ids survive the save and load round trip.
        assertEquals(glVoucher.getEntryRows().get(0).getEntryId(), loaded.getEntryRows().get(0).getEntryId());
        assertEquals(0, new BigDecimal("47.5").compareTo(loaded.getEntryRows().get(1).getLocalCredit()));
        // The direction column is stored as "1" for the debit row and "-1" for the credit row, in
        // sequence order.
        assertEquals(Arrays.asList("1", "-1"), DB.query(DBRoute.of("gl"), "select fentrydc from t_gl_voucherentry order by fseq", rs -> {
            List<String> dc = new ArrayList<>();
            while (rs.next()) {
                dc.add(rs.getString(1));
            }
            return dc;
        }));

        // After the delete, loading by the same id returns an empty array.
        plugin.deleteVoucher("gl_voucher", new HashSet<>(Collections.singleton(glVoucher.getId())), task);
        assertEquals(0, BusinessDataServiceHelper.load(new Object[]{glVoucher.getId()}, OrmUtils.getDataEntityType(GLVoucher.class)).length);

        // Writes only the entry rows: both rows go back under the deleted voucher's id with org
        // 100 and the fisdap flag '1'.
        plugin.saveGlvoucherEntry(glVoucher, task);
        assertEquals(2L, (long) DB.query(DBRoute.of("gl"), "select count(*) from t_gl_voucherentry where fid = ? and forgid = 100 and fisdap = '1'",
                new Object[]{glVoucher.getId()}, rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    private static BizVoucherEntry bizEntry(int dc, String amount) {
        BizVoucherEntry entry = new BizVoucherEntry();
        entry.setDcDirectory(dc);
        entry.setLocalAmount(new BigDecimal(amount));
        return entry;
    }

    private static GLVoucherEntry glEntry(String debit, String credit) {
        GLVoucherEntry entry = new GLVoucherEntry();
        entry.setLocalDebit(new BigDecimal(debit));
        entry.setLocalCredit(new BigDecimal(credit));
        return entry;
    }
}
