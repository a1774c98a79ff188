package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Job 7 on the example data: enable drops the assist types the new account lacks, disable puts them back. */
class AccountTableRefReconPlanServiceTest {

    static {
        System.setProperty("kd.db.url", "jdbc:h2:mem:AccountTableRefReconPlanServiceTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    @Test
    void enableThenDisable() {
        DB.execute(null, "runscript from 'examples/j7-reconplan.sql'");
        AccountRef accounts = new AccountRef();
        accounts.setOldAndNewAccountRef(Collections.singletonMap(101L, 201L));
        AccountTableRef ref = new AccountTableRef();
        ref.setOldAccountTableId(10L);
        ref.setNewAccountTableId(20L);
        ref.setAccountRef(accounts);
        AccountTableRefReconPlanService service = new AccountTableRefReconPlanService();

        service.enable(2, new Date(), ref);
        assertEquals(0, records().length);
        service.enable(1, new Date(), ref);
        assertEquals(Arrays.asList(5L, 9L), assistTypes());
        DynamicObject record = records()[0];
        assertEquals(1001L, record.getLong("dataid"));
        assertEquals(7L, record.getLong("dataentryid"));
        assertEquals("mulassist", record.getString("fieldname"));
        assertEquals(1L, record.getLong("creater"));
        assertEquals("科目ID为“201”的维度减少：7", record.getString("remark_tag"));
        assertEquals(3, record.getDynamicObjectCollection("befassttype").size());

        DB.execute(null, "runscript from 'examples/j7-switch-back.sql'");
        service.disable(1, new Date(), ref);
        assertEquals(Arrays.asList(5L, 7L, 9L), assistTypes());
        assertEquals(0, records().length);
    }

    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("bd_asstacttype_update", "id", null);
    }

    private static List<Long> assistTypes() {
        List<Long> types = new ArrayList<>();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(1001L, "ai_reconciliation_scheme", "assistentry.mulassist");
        for (DynamicObject row : scheme.getDynamicObjectCollection("assistentry").get(0).getDynamicObjectCollection("mulassist")) {
            types.add(row.getLong("fbasedataid_id"));
        }
        Collections.sort(types);
        return types;
    }
}
