/*
 * Runs lookups against base-data tables on the AI route. The load and query methods fill maps
 * supplied by the caller, using batched IN queries. The check methods answer existence questions
 * and cache each answer per thread under a key built from the id. In queryAccountInfo, the account
 * query must run before the auxiliary-dimension query, because the second query adds to the
 * entries the first one put. getCurrencyFromThreadCache caches a currency's amount and price
 * precision the same way.
 */
package kd.fi.v2.fah.dao;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.fi.ai.Currency;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;

/**
 * 生成XLA时校验的基础资料：核算用途、组织、币别、凭证字、科目、现金流量项目
 */
public class FahCheckXLADataDao {

    /**
     * 科目在账簿科目表中的对应科目（按编码），没有的不放入
     */
    public static void loadAccountByOrgId(Set<Long> accountIds, Long orgId, Long acctTableId, Map<Long, Long> oldAndNewIds) {
        // Pairs each account with the account of the same number in the given account table. For
        // example, id 10 numbered 1001 maps to id 20 when id 20 is 1001 in that table. When
        // several accounts in the table share a number, the last row read wins.
        SqlBuilder sql = new SqlBuilder().append("select a.fid oldid, b.fid newid from t_bd_account a, t_bd_account b where a.fnumber = b.fnumber"
                + " and b.faccounttableid = ? and", acctTableId).appendIn("a.fid", accountIds);
        try (DataSet dataSet = DB.queryDataSet("loadAccountByOrgId", FAHCommonConstant.AI, sql)) {
            dataSet.forEach(row -> oldAndNewIds.put(row.getLong("oldid"), row.getLong("newid")));
        }
    }

    /**
     * 科目的明细、启用、损益属性与核算维度（必录的另记）
     */
    public static void queryAccountInfo(Set<Long> accountIds, Map<Long, XLAAccount> accounts) {
        // An empty id set returns at once and leaves the map unchanged.
        if (accountIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fisleaf, fenable, fissunyi from t_bd_account where").appendIn("fid", accountIds);
        try (DataSet dataSet = DB.queryDataSet("queryAccountInfo", FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                XLAAccount account = new XLAAccount();
                account.setIsleaf("1".equals(row.getString("fisleaf")));
                account.setEnable("1".equals(row.getString("fenable")));
                account.setProfitAndLoss("1".equals(row.getString("fissunyi")));
                accounts.put(row.getLong("fid"), account);
            }
        }
        // Each auxiliary dimension adds its flex field to the account; fields marked required are
        // also added to the must-enter list.
        sql = new SqlBuilder().append("select e.fid, t.fflexfield, e.fisrequire from t_bd_accountasst e, t_bd_asstacttype t where t.fid = e.fasstacttypeid and")
                .appendIn("e.fid", accountIds);
        try (DataSet dataSet = DB.queryDataSet("queryAccountInfo", FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                // This relies on the first query having put an entry for this account id.
                XLAAccount account = accounts.get(row.getLong("fid"));
                account.getAssgrpFlexNumber().add(row.getString("fflexfield"));
                if ("1".equals(row.getString("fisrequire"))) {
                    account.getMustNumber().add(row.getString("fflexfield"));
                }
            }
        }
    }

    public static void queryMainItemInfo(Set<Long> itemIds, Map<Long, XLACashFlowItem> items) {
        if (itemIds.isEmpty()) {
            return;
        }
        SqlBuilder sql = new SqlBuilder().append("select fid, fdirection from t_bd_cashflowitem where").appendIn("fid", itemIds);
        try (DataSet dataSet = DB.queryDataSet("queryMainItemInfo", FAHCommonConstant.AI, sql)) {
            for (Row row : dataSet) {
                XLACashFlowItem item = new XLACashFlowItem();
                item.setDirection(row.getString("fdirection"));
                items.put(row.getLong("fid"), item);
            }
        }
    }

    /**
     * 存在的现金流量项目（各组织共用，id 不变）
     */
    public static void loadItemByOrgId(Set<Long> itemIds, Long orgId, Map<Long, Long> oldAndNewIds) {
        // Each cash flow item that exists maps to its own id.
        SqlBuilder sql = new SqlBuilder().append("select fid from t_bd_cashflowitem where").appendIn("fid", itemIds);
        try (DataSet dataSet = DB.queryDataSet("loadItemByOrgId", FAHCommonConstant.AI, sql)) {
            dataSet.forEach(row -> oldAndNewIds.put(row.getLong("fid"), row.getLong("fid")));
        }
    }

    public static boolean checkAcctPurpDataFromThreadCache(Long acctPurposeId) {
        // Only an enabled accounting purpose passes.
        return exists("fah.xla.purpose." + acctPurposeId, "select 1 from t_fah_evt_accountpurpose where fid = ? and fenable = '1'", acctPurposeId);
    }

    public static boolean checkCurrencyFromThreadCache(Long currencyId) {
        return exists("fah.xla.currency." + currencyId, "select 1 from t_bd_currency where fid = ?", currencyId);
    }

    /**
     * 有启用账簿的组织是核算组织
     */
    public static boolean checkOrgDataFromThreadCache(Long orgId) {
        // An organization passes only when it has at least one enabled account book.
        return exists("fah.xla.org." + orgId, "select 1 from t_org_org o where o.fid = ? and exists"
                + " (select 1 from t_gl_accountbook b where b.forgid = o.fid and b.fenable = '1')", orgId);
    }

    /**
     * 凭证字存在且启用（各组织共用）
     */
    public static boolean checkVoucherTypeFromThreadCache(Long voucherTypeId, Long orgId) {
        // The cache key uses only the voucher type id, so one answer serves every organization.
        return exists("fah.xla.vouchertype." + voucherTypeId, "select 1 from t_gl_vouchertype where fid = ? and fenable = '1'", voucherTypeId);
    }

    public static Currency getCurrencyFromThreadCache(Long currencyId) {
        return ThreadCache.get("fah.xla.currencyinfo." + currencyId, () -> DB.query(FAHCommonConstant.AI,
                "select famtprecision, fpriceprecision from t_bd_currency where fid = ?", new Object[]{currencyId}, rs -> {
                    // An unknown currency gives null.
                    if (!rs.next()) {
                        return null;
                    }
                    Currency currency = new Currency();
                    currency.setId(currencyId);
                    // Positions 1 and 2 follow the select order: amount precision, then price
                    // precision.
                    currency.setAmtprecision(rs.getInt(1));
                    currency.setPriceprecision(rs.getInt(2));
                    return currency;
                }));
    }

    private static boolean exists(String cacheKey, String sql, Long id) {
        // True when the query returns at least one row. Each key prefix names a different table,
        // so ids from different tables never share a cached answer.
        return ThreadCache.get(cacheKey, () -> DB.query(FAHCommonConstant.AI, sql, new Object[]{id}, rs -> rs.next()));
    }
}
