/*
 * Runs AccountTableRefReconPlanService.enable and disable for a switch from account table 10 to
 * table 20, which maps account 101 to 201 and 103 to 203. It checks the assist types of
 * reconciliation scheme 1001 and the change records in bd_asstacttype_update. Enabling cuts from
 * each entry the types its new account lacks and writes one record per changed entry. Disabling,
 * after the switch-back script, restores the full type lists and removes the records. A first call
 * with 2 instead of 1 changes nothing here.
 */
package kd.fi.ai.mservice.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Enable and disable on the example data and a second entry of scheme 1001 (account 103 to 203, which lacks 5 and 7):
 * enable drops the assist types the new account lacks, disable puts them back in both entries.
 */
class AccountTableRefReconPlanServiceTest {

    static {
        // Set in a static initializer so the URL is in place before the first DB call.
        System.setProperty("kd.db.url", "jdbc:h2:mem:AccountTableRefReconPlanServiceTest;MODE=MySQL;DB_CLOSE_DELAY=-1");
    }

    @Test
    void enableThenDisable() {
        DB.execute(null, "runscript from 'examples/reconplan.sql'");
        // Old account 103 carries types 5, 7 and 9, while new account 203 carries only 9. Entry 8
        // of scheme 1001 points at 203 but still lists 5, 7 and 9, giving it types its account
        // lacks.
        DB.execute(null, "merge into t_bd_account (fid, fnumber, fname, faccounttableid) values (103, '2202', 'Payables', 10), (203, '2202', 'Payables', 20);"
                + "merge into t_bd_accountasst (fentryid, fid, fasstacttypeid) values (6, 103, 5), (7, 103, 7), (8, 103, 9), (9, 203, 9);"
                + "merge into t_ai_reconschemeasst (fentryid, fid, ftab1_accountid, famounttype1) values (8, 1001, 203, 'local');"
                + "merge into t_ai_reconschemeasst_mulassist (fpkid, fid, fbasedataid) values (81, 8, 5), (82, 8, 7), (83, 8, 9)");
        AccountRef accounts = new AccountRef();
        Map<Long, Long> oldAndNew = new HashMap<>();
        oldAndNew.put(101L, 201L);
        oldAndNew.put(103L, 203L);
        accounts.setOldAndNewAccountRef(oldAndNew);
        AccountTableRef ref = new AccountTableRef();
        ref.setOldAccountTableId(10L);
        ref.setNewAccountTableId(20L);
        ref.setAccountRef(accounts);
        AccountTableRefReconPlanService service = new AccountTableRefReconPlanService();

        // With 2 as the first argument, no change record is written.
        service.enable(2, new Date(), ref);
        assertEquals(0, records().length);
        service.enable(1, new Date(), ref);
        // Sorted per entry: the first entry keeps 5 and 9 and loses 7; entry 8 keeps only 9 and
        // loses 5 and 7. That is two changed entries, hence two records.
        assertEquals(Arrays.asList(Arrays.asList(5L, 9L), Arrays.asList(9L)), assistTypes());
        assertEquals(2, records().length);
        // The record for entry 7 belongs to scheme 1001, field mulassist, and its remark names new
        // account 201 and the dropped type 7.
        DynamicObject record = BusinessDataServiceHelper.load("bd_asstacttype_update", "id",
                new QFilter[] {new QFilter("dataentryid", "=", 7L)})[0];
        assertEquals(1001L, record.getLong("dataid"));
        assertEquals(7L, record.getLong("dataentryid"));
        assertEquals("mulassist", record.getString("fieldname"));
        assertEquals(1L, record.getLong("creater"));
        assertEquals("科目ID为“201”的维度减少：7", record.getString("remark_tag"));
        // befassttype keeps the entry's three types as they were before the cut.
        assertEquals(3, record.getDynamicObjectCollection("befassttype").size());

        DB.execute(null, "runscript from 'examples/reconplan-switch-back.sql'");
        // Entry 8 is pointed back at old account 103, so disable finds its full type list there.
        DB.execute(null, "update t_ai_reconschemeasst set ftab1_accountid = 103 where fentryid = 8");
        service.disable(1, new Date(), ref);
        assertEquals(Arrays.asList(Arrays.asList(5L, 7L, 9L), Arrays.asList(5L, 7L, 9L)), assistTypes());
        // Disabling removes the change records written by enable.
        assertEquals(0, records().length);
    }

    private static DynamicObject[] records() {
        return BusinessDataServiceHelper.load("bd_asstacttype_update", "id", null);
    }

    /** The assist types of each entry of scheme 1001, in entry order. */
    private static List<List<Long>> assistTypes() {
        List<List<Long>> entries = new ArrayList<>();
        // Loads only the assist entries and their multi-assist rows of scheme 1001.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(1001L, "ai_reconciliation_scheme", "assistentry.mulassist");
        for (DynamicObject entry : scheme.getDynamicObjectCollection("assistentry")) {
            List<Long> types = new ArrayList<>();
            for (DynamicObject row : entry.getDynamicObjectCollection("mulassist")) {
                types.add(row.getLong("fbasedataid_id"));
            }
            // Sorting makes the comparison independent of the stored row order.
            Collections.sort(types);
            entries.add(types);
        }
        return entries;
    }
}
