/*
 * Drives the voucher number list column against the tables that examples/list-voucherno.sql
 * creates. It checks the compare ids the column offers, which bills each search filter selects,
 * the voucher numbers shown per bill, and the voucher form that opens from a bill. Searches go
 * through the bills helper, which builds a CompareSearchValue, turns the service's filter into a
 * primary-key query on ex_listbill, and returns the matching ids.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnComboItem;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.servicehelper.QueryServiceHelper;

/** The voucher number column on the example data: the compares, the bills each search selects, the numbers shown and the form opened. */
class ListColumnServiveImplTest {

    static {
        // The static block sets the URL when the class loads, before any DB call in the class.
        System.setProperty("kd.db.url", "jdbc:h2:mem:ListColumnServiveImplTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    private final ListColumnServiveImpl service = new ListColumnServiveImpl();

    @Test
    void voucherNumberColumn() {
        // The script runs inside the test itself, so every table and row the assertions below use
        // comes from it.
        DB.execute(null, "runscript from 'examples/list-voucherno.sql'");
        assertEquals(Arrays.asList("67", "68", "69"), ids(service.getListColumnCompares(ListColumnMeta.VoucherNoListColumn).getColumnComboItems()));
        // The scheme filter offers the same three compares as the list, in the same order, and
        // appends 65 at the end.
        assertEquals(Arrays.asList("67", "68", "69", "65"),
                ids(service.getSchemeFilterColumnCompares(ListColumnMeta.VoucherNoListColumn).getColumnComboItems()));

        // Bill 2 carries both V-0001 and V-0002, as the packageData result below shows, so
        // searching with compare 67 for V-0001 matches both bill 1 and bill 2.
        assertEquals(Arrays.asList(1L, 2L), bills("67", null, "V-0001"));
        assertEquals(Arrays.asList(2L, 3L), bills("65", Collections.singletonMap("operationKey", "audit"), "V-0001", "V-0002", "V-0003"));
        // When voucherFieldId names the field voucherid, the search for V-0003 reaches only bill
        // 3.
        assertEquals(Collections.singletonList(3L), bills("67", Collections.singletonMap("voucherFieldId", "voucherid"), "V-0003"));
        assertEquals(Collections.emptyList(), bills("66", Collections.singletonMap("voucherFieldId", "voucherid"), "V-9"));
        assertEquals(Collections.singletonList(4L), bills("68", null));
        assertEquals(Collections.singletonList(5L), bills("69", null));
        // A voucherFieldId that names a field the entity does not have makes search throw
        // KDBizException.
        assertThrows(KDBizException.class, () -> bills("67", Collections.singletonMap("voucherFieldId", "nofield"), "V-0001"));

        // Bill 4 is among the primary keys, yet the expected map has no entry for it. The shown
        // data gives it no voucher number.
        PackageDataServiceIn in = new PackageDataServiceIn();
        in.setPks(Arrays.asList(1L, 2L, 3L, 4L));
        in.setEntityId("ex_listbill");
        in.setAbstractColumnDesc(new VoucherNoColumnDesc());
        Map<Object, String> numbers = new HashMap<>();
        numbers.put(1L, "V-0001");
        // A bill with several vouchers shows its numbers joined by a comma, as "V-0001,V-0002" for
        // bill 2.
        numbers.put(2L, "V-0001,V-0002");
        numbers.put(3L, "V-0003");
        assertEquals(numbers, service.packageData(in).getData());

        ListFormShowParameterIn open = new ListFormShowParameterIn();
        open.setBillId(2L);
        open.setEntityId("ex_listbill");
        open.setFormShowParameterIn(new HashMap<>());
        // Opening from bill 2 gives the gl_voucher form, with the ids of that bill's two vouchers
        // passed in the custom parameter pkIds.
        FormShowParameter parameter = service.getFormShowParameter(open);
        assertEquals("gl_voucher", parameter.getFormId());
        assertEquals(Arrays.asList(9001L, 9002L), parameter.getCustomParams().get("pkIds"));
    }

    /** The bills that the filter of the search selects. */
    private List<Object> bills(String compareId, Map<String, String> params, String... values) {
        CompareSearchValue search = new CompareSearchValue();
        search.setEntityId("ex_listbill");
        search.setListColumnMeta(ListColumnMeta.VoucherNoListColumn);
        search.setCompareId(compareId);
        search.setValues(Arrays.asList(values));
        search.setParaMap(params);
        // The service returns a filter rather than bill ids, so the bills are read back through a
        // primary-key query on ex_listbill.
        return QueryServiceHelper.queryPrimaryKeys("ex_listbill", service.search(search).toArray(), "id", -1);
    }

    private static List<String> ids(List<ListColumnComboItem> items) {
        // Order matters here because the expected compare lists are compared as lists.
        return items.stream().map(ListColumnComboItem::getId).collect(Collectors.toList());
    }
}
