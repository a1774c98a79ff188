/*
 * Finds the general ledger vouchers of bills and turns them into comma-joined voucher numbers for
 * a list column, or into a form parameter that opens them. Both public methods go through
 * getVoucherIds, which reads either a voucher field on the bill itself or the union of two tracker
 * tables; numbers are then read from gl_voucher by id.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据列表凭证号列：单据生成的总账凭证
 */
public class VoucherNoUtil {

    /**
     * The voucher numbers of each bill that has vouchers, by bill id, sorted and joined by commas.
     */
    public static Map<Object, String> getVoucherNumber(List<Object> pks, String entityId, VoucherNoColumnDesc columnDesc) {
        Map<Long, Set<Long>> voucherIds = getVoucherIds(pks, entityId, columnDesc.getOperationKey(), columnDesc.getVoucherFieldId());
        // Flattens the voucher ids of all bills into one set, so the numbers come from a single
        // query.
        Set<Long> allIds = voucherIds.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
        Map<Long, String> numbers = new HashMap<>();
        // Vouchers missing from gl_voucher get no entry here and are dropped when joining.
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,billno", new QFilter("id", "in", allIds).toArray())) {
            numbers.put(voucher.getLong("id"), voucher.getString("billno"));
        }
        // LinkedHashMap keeps the order of pks in the result.
        Map<Object, String> result = new LinkedHashMap<>();
        for (Object pk : pks) {
            // pk is converted through its text, so Integer, Long or String ids all find the Long
            // key; a non-numeric pk throws NumberFormatException.
            String billNumbers = voucherIds.getOrDefault(Long.valueOf(pk.toString()), Collections.emptySet()).stream()
                    .map(numbers::get).filter(Objects::nonNull).sorted().collect(Collectors.joining(","));
            // Bills with no resolved number are left out instead of being mapped to empty text.
            if (!billNumbers.isEmpty()) {
                result.put(pk, billNumbers);
            }
        }
        return result;
    }

    /**
     * The parameter that opens the vouchers of a bill: form gl_voucher, their ids in the custom
     * parameter pkIds; null when the bill has none.
     */
    public static FormShowParameter getFormShowParameter(Object billId, String entityId, String operationKey, String voucherFieldId) {
        // The single bill id is converted through its text so that it matches the Long key.
        Set<Long> ids = getVoucherIds(Collections.singletonList(billId), entityId, operationKey, voucherFieldId)
                .get(Long.valueOf(billId.toString()));
        // Entries exist only once a voucher id was added, so a non-null set is never empty.
        if (ids == null) {
            return null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_voucher");
        // The ids are passed in ascending order because getVoucherIds collects them in a TreeSet.
        parameter.setCustomParam("pkIds", new ArrayList<>(ids));
        return parameter;
    }

    /**
     * The voucher ids of each bill: the bill's voucher id field when one is given, else the
     * trackers of both pipelines (the builder's of that operation only, when one is given).
     */
    private static Map<Long, Set<Long>> getVoucherIds(Collection<Object> billIds, String entityId, String operationKey,
            String voucherFieldId) {
        Map<Long, Set<Long>> ids = new HashMap<>();
        // A given voucher field takes priority, and then the trackers are not read at all.
        if (StringUtils.isNotBlank(voucherFieldId)) {
            // Aliases the field as voucherid so the loop reads it under one name whatever the
            // field is called.
            for (DynamicObject bill : QueryServiceHelper.query(entityId, "id," + voucherFieldId + " voucherid",
                    new QFilter("id", "in", billIds).toArray())) {
                // A voucher id of 0 means none, so such bills get no entry.
                if (bill.getLong("voucherid") != 0L) {
                    ids.computeIfAbsent(bill.getLong("id"), k -> new TreeSet<>()).add(bill.getLong("voucherid"));
                }
            }
            return ids;
        }
        // Without a field, rows of both tracker tables are combined with union all.
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fsourcebillid, fvoucherid from t_ai_daptracker where fbilltype = ?", entityId);
        if (StringUtils.isNotBlank(operationKey)) {
            // Narrows only the t_ai_daptracker part to the given operation.
            sql.append("and foper = ?", operationKey);
        }
        sql.appendIn("and fsourcebillid", billIds);
        // Takes only event tracker rows with status 4, renaming their columns so both parts share
        // fsourcebillid and fvoucherid.
        sql.append("union all select FSRC_BILLID fsourcebillid, FGL_HEADER_ID fvoucherid from t_fah_evt_tracker"
                + " where fsrc_billtype = ? and fstatus = ?", entityId, "4");
        sql.appendIn("and FSRC_BILLID", billIds);
        // try-with-resources closes the DataSet even when reading fails.
        try (DataSet ds = DB.queryDataSet(VoucherNoUtil.class.getName(), DBRoute.of("ai"), sql)) {
            for (Row row : ds) {
                // The TreeSet merges a voucher found in both tables and keeps the ids ascending.
                ids.computeIfAbsent(row.getLong("fsourcebillid"), k -> new TreeSet<>()).add(row.getLong("fvoucherid"));
            }
        }
        return ids;
    }
}
