/*
 * Stores business dimension values in one table per dimension group type and turns them on or off
 * by batch. saveDimValue creates the table and any missing dimension columns, then batch-inserts
 * the stored rows with the transId in front. activateDimValTmpData and deactivateDimValTmpData
 * later set factive for a transId across every existing per-type table. updateBizDataStatus
 * records the outcome on the event headers. The list of per-type tables comes from
 * t_fah_dimgrp_type, filtered to tables that exist in the database.
 */
package kd.fi.v2.fah.dim.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.event.BizDataStatusEnum;
import kd.fi.v2.fah.meta.BizDataSimpleTableMeta;
import kd.fi.v2.fah.storage.tables.impl.SimpleTableColStorage;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 业务维度数据：每个业务维度组类型一张表 t_fah_bizdata_{类型id}，按批次（ftransid）写入后激活（factive='1'）或作废（'0'）
 */
public class DimValueSaveService {

    public static String getTableName(Long dimGrpTypeId) {
        // For example, type id 1001 gives t_fah_bizdata_1001.
        return "t_fah_bizdata_" + dimGrpTypeId;
    }

    public void saveDimValue(BizDataSimpleTableMeta meta, SimpleTableColStorage storage) {
        String table = getTableName(meta.getDimGrpTypeId());
        // A copy, so appending the flex columns below does not change the meta's own fixed column
        // list.
        List<String> columns = new ArrayList<>(meta.getFixPosColumns());
        List<DataValueTypeEnum> dataTypes = new ArrayList<>();
        // The table and columns are set up before the insert; both statements use "if not exists",
        // so repeated calls for the same type skip what is already there.
        createTable(table);
        for (BizDataSimpleTableMeta.FlexColumn flexColumn : meta.getFlexColumns()) {
            addColumn(table, flexColumn);
            columns.add(flexColumn.getColumn());
            dataTypes.add(flexColumn.getDataType());
        }
        // Each parameter row is the stored row shifted one place right, with transId at index 0.
        // The stored row must therefore hold the fixed values and then the flex values, in the
        // same order as columns. Example: 5 fixed and 2 flex columns give 7-value rows and 8
        // parameters.
        int fixCnt = meta.getFixPosColumns().size();
        List<Object[]> params = new ArrayList<>(storage.size());
        for (Object[] row : storage.getRows()) {
            Object[] param = new Object[row.length + 1];
            param[0] = meta.getTransId();
            System.arraycopy(row, 0, param, 1, row.length);
            // Flex value i sits at fixCnt + 1 + i; with 5 fixed columns the first flex value is at
            // index 6.
            for (int i = 0; i < dataTypes.size(); i++) {
                // 空的日期维度存 0，表中记为空
                if (dataTypes.get(i) == DataValueTypeEnum.Date && !(param[fixCnt + 1 + i] instanceof Date)) {
                    param[fixCnt + 1 + i] = null;
                }
            }
            params.add(param);
        }
        // The placeholder count is columns.size() + 1, which matches each parameter row only when
        // the stored row holds one value per column.
        DB.executeBatch(FAHCommonConstant.AI, "insert into " + table + " (ftransid," + String.join(",", columns) + ") values ("
                + BuildEvtDataUtil.placeholders(columns.size() + 1) + ")", params);
    }

    /**
     * 激活本批次创建成功的事件的维度数据，并删除这些事件以前批次的维度数据
     */
    public void activateDimValTmpData(Long transId, List<Object> evtIds, int maxDimCnt) {
        if (evtIds.isEmpty()) {
            return;
        }
        // The placeholders are built once for the id count and reused by both statements on every
        // table.
        String in = BuildEvtDataUtil.placeholders(evtIds.size());
        // Every existing per-type table is processed, because this method is not told which type
        // tables hold these events' rows.
        for (String table : existingTables()) {
            // The delete runs before the update and removes these events' rows from other batches.
            // After both statements, each event keeps only this transId's rows, all with factive
            // '1'.
            DB.execute(FAHCommonConstant.AI, "delete from " + table + " where ftransid <> ? and ftrans_batch_id in (" + in + ")", params(transId, evtIds));
            DB.execute(FAHCommonConstant.AI, "update " + table + " set factive = '1' where ftransid = ? and ftrans_batch_id in (" + in + ")", params(transId, evtIds));
        }
    }

    public void deactivateDimValTmpData(Long transId, List<Object> evtIds) {
        if (evtIds.isEmpty()) {
            return;
        }
        for (String table : existingTables()) {
            // Only rows of this transId are switched off; rows from other batches stay as they
            // are.
            DB.execute(FAHCommonConstant.AI, "update " + table + " set factive = '0' where ftransid = ? and ftrans_batch_id in ("
                    + BuildEvtDataUtil.placeholders(evtIds.size()) + ")", params(transId, evtIds));
        }
    }

    /**
     * 事件头的业务维度状态：无需创建、成功、失败
     */
    public void updateBizDataStatus(List<Object> noNeedEvtIds, List<Object> successEvtIds, List<Object> failedEvtIds) {
        // Each list is applied on its own and empty ones are skipped. An id found in more than one
        // list ends with the status of the last update, so FAIL wins.
        updateBizStatus(BizDataStatusEnum.NO_NEED, noNeedEvtIds);
        updateBizStatus(BizDataStatusEnum.SUCCESS, successEvtIds);
        updateBizStatus(BizDataStatusEnum.FAIL, failedEvtIds);
    }

    private void updateBizStatus(BizDataStatusEnum status, List<Object> evtIds) {
        if (!evtIds.isEmpty()) {
            DB.execute(FAHCommonConstant.AI, "update t_fah_event_header set fbizstatus = ? where fid in (" + BuildEvtDataUtil.placeholders(evtIds.size()) + ")",
                    params(status.getCode(), evtIds));
        }
    }

    /**
     * Builds positional parameters: the first value, then the ids in iteration order, matching "?
     * ... in (?, ?, ...)". For example, transId 7 and ids [11, 12] give [7, 11, 12].
     */
    private static Object[] params(Object first, Collection<Object> rest) {
        List<Object> params = new ArrayList<>(rest.size() + 1);
        params.add(first);
        params.addAll(rest);
        return params.toArray();
    }

    private static List<String> existingTables() {
        List<String> tables = new ArrayList<>();
        // The callback collects every type id into tables and returns null, because only the
        // filled list is used.
        DB.query(FAHCommonConstant.AI, "select fid from t_fah_dimgrp_type", rs -> {
            while (rs.next()) {
                tables.add(getTableName(rs.getLong(1)));
            }
            return null;
        });
        // Keeps only names that exist as tables, so the later delete and update statements do not
        // target a missing table.
        tables.removeIf(table -> !DB.exitsTable(FAHCommonConstant.AI, table));
        return tables;
    }

    private static void createTable(String table) {
        DB.execute(FAHCommonConstant.AI, "create table if not exists " + table + " (ftransid bigint, factive char(1), ftrans_batch_id bigint,"
                + " evtLineId bigint, fdimcnt int, fstatus varchar(1), fmsg varchar)");
    }

    private static void addColumn(String table, BizDataSimpleTableMeta.FlexColumn flexColumn) {
        String type;
        // String becomes varchar(255), Date becomes timestamp, Decimal becomes decimal(23,10), and
        // any other type becomes bigint.
        switch (flexColumn.getDataType()) {
            case String:
                type = "varchar(255)";
                break;
            case Date:
                type = "timestamp";
                break;
            case Decimal:
                type = "decimal(23,10)";
                break;
            default:
                type = "bigint";
        }
        DB.execute(FAHCommonConstant.AI, "alter table " + table + " add column if not exists " + flexColumn.getColumn() + " " + type);
    }
}
