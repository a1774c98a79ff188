/*
 * Checks how the service finds the vouchers built from bills, and the bills behind vouchers,
 * across both the DAP tracker and the event pipeline tracker. A one-time setup puts fixed rows
 * into three tables of an in-memory H2 database in MySQL mode. The first test reads every lookup
 * against that data. The second feeds a large id list plus empty and null inputs. Expected values
 * are compared as sets or converted maps, so row order never affects the result.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class DapQueryDataServiceImplTest {

    private final DapQueryDataServiceImpl service = new DapQueryDataServiceImpl();

    @BeforeAll
    static void data() {
        // The URL must be set before the first DB call. A database name per test class keeps these
        // rows apart from the other test classes, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive between connections.
        System.setProperty("kd.db.url", "jdbc:h2:mem:DapQueryDataServiceImplTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
        DBRoute ai = DBRoute.of("ai");
        DB.execute(ai, "insert into t_ai_dapconfig (fid, fbillentity, fisdap) values (1, 'ar_finarbill', '1'),"
                + " (2, 'ap_finapbill', '1'), (3, 'ar_finarbill', '1'), (4, 'cas_paybill', '0')");
        // Voucher 500 from bills 11 and 12, voucher 501 from bill 12, voucher 502 from an ap bill.
        DB.execute(ai, "insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values"
                + " (21, 'ar_finarbill', 11, 500), (22, 'ar_finarbill', 12, 500), (23, 'ar_finarbill', 12, 501),"
                + " (24, 'ap_finapbill', 31, 502)");
        // The event pipeline's voucher 600 from bill 13; bill 14's voucher is not done (status 3).
        DB.execute(ai, "insert into t_fah_evt_tracker (fid, fsrc_billtype, fsrc_billid, fgl_header_id, fstatus) values"
                + " (41, 'ar_finarbill', 13, 600, '4'), (42, 'ar_finarbill', 14, 601, '3')");
    }

    @Test
    void readsBothTrackers() {
        // Only config rows with fisdap '1' count, so cas_paybill is dropped. The two ar_finarbill
        // rows (fid 1 and 3) collapse into one entry of the expected set.
        assertEquals(set("ar_finarbill", "ap_finapbill"), service.getCanBuildVoucherBillNames());

        // Filtering by type ar_finarbill drops bill 31, which is an ap bill. Bill 13 comes only
        // from the event tracker with status '4'. Bill 14's voucher 601 is left out because its
        // event tracker status is '3'.
        Map<Long, Set<Long>> vouchers = service.getVoucherInfofromBill("ar_finarbill", Arrays.asList(11L, 12L, 13L, 14L, 31L));
        assertEquals(Map.of(500L, set(11L, 12L), 501L, set(12L), 600L, set(13L)), vouchers);

        assertEquals(Map.of("ar_finarbill", set(11L, 12L)), service.getSourceBillInfoByVchId(500L));
        // Vouchers map back to bills grouped by type: 500 gives ar bills 11 and 12, 502 gives ap
        // bill 31, and 600 gives ar bill 13. Voucher 601 adds nothing because its event tracker
        // row is not in status '4'.
        assertEquals(Map.of("ar_finarbill", set(11L, 12L, 13L), "ap_finapbill", set(31L)),
                service.getSourceBillInfoByVchIdSet(Arrays.asList(500L, 502L, 600L, 601L)));

        // Each bill/voucher pair becomes a "bill-voucher" string through pairs. For example, the
        // tracker row with bill 11 and voucher 500 shows as "11-500".
        assertEquals(Map.of("ar_finarbill", set("11-500", "12-500", "13-600"), "ap_finapbill", set("31-502")),
                pairs(service.getBillToVchRelationDtoByVchIDSet(Arrays.asList(500L, 502L, 600L)).getDatas()));
        // With the type fixed to ap_finapbill, voucher 500 drops out because its tracker rows are
        // all ar_finarbill.
        assertEquals(Map.of("ap_finapbill", set("31-502")),
                pairs(service.getBillToVchReDtoByBillTypeVchIDSet("ap_finapbill", Arrays.asList(500L, 502L)).getDatas()));
        // Bill 12 gives two pairs because it feeds vouchers 500 and 501. Bill 31 drops out because
        // it is not an ar_finarbill bill.
        assertEquals(Map.of("ar_finarbill", set("12-500", "12-501", "13-600")),
                pairs(service.getBillToVchReDtoByBillTypeAndIds("ar_finarbill", Arrays.asList(12L, 13L, 31L)).getDatas()));
    }

    @Test
    void queriesInBatchesAndTakesEmptyInput() {
        // The ids 1 to 2500 contain bills 11 to 14 and 31. The result must match the short list
        // exactly, so splitting the ids into batches must neither lose nor repeat a row.
        List<Long> manyBills = LongStream.rangeClosed(1, 2500).boxed().collect(Collectors.toList());
        assertEquals(Map.of(500L, set(11L, 12L), 501L, set(12L), 600L, set(13L)),
                service.getVoucherInfofromBill("ar_finarbill", manyBills));

        // An empty id list, a null bill type, a null voucher collection or an empty set each
        // yields an empty result instead of an exception.
        assertTrue(service.getVoucherInfofromBill("ar_finarbill", Collections.emptyList()).isEmpty());
        assertTrue(service.getVoucherInfofromBill(null, Arrays.asList(11L)).isEmpty());
        assertTrue(service.getSourceBillInfoByVchIdSet(null).isEmpty());
        assertTrue(service.getBillToVchRelationDtoByVchIDSet(Collections.emptySet()).getDatas().isEmpty());
        assertTrue(service.getBillToVchReDtoByBillTypeAndIds("ar_finarbill", null).getDatas().isEmpty());
    }

    @SafeVarargs
    private static <T> Set<T> set(T... values) {
        // Collecting into a HashSet makes each comparison ignore order and duplicates.
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Each Long[] pair is turned into a string because Java arrays compare by identity, so two
     * lists of arrays with the same numbers would not be equal.
     */
    private static Map<String, Set<String>> pairs(Map<String, List<Long[]>> datas) {
        return datas.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                e -> e.getValue().stream().map(p -> p[0] + "-" + p[1]).collect(Collectors.toSet())));
    }
}
