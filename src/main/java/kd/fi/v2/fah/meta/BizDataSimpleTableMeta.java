/*
 * Describes one business dimension data table: the transId, the dimension group type id that names
 * the table, and the fixed and flex columns in the order they were added. DimValueSaveService
 * reads both lists in that order to create columns and build insert rows, so the order columns are
 * added is the order values must appear in each stored row. Equality and hash use only key, so two
 * metas with the same key count as one entry in sets and maps, whatever their columns.
 */
package kd.fi.v2.fah.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.sqlbuilder.IAddSqlColumn;

/**
 * 业务维度数据表的结构：固定列在前，每个维度一列在后；同一 key 即同一张表
 */
public class BizDataSimpleTableMeta {

    /**
     * Positions of the fixed fields within a row, numbered from 0 to 4.
     */
    public static final int batchIdFieldIndex = 0;
    public static final int evtLineIdFieldIndex = 1;
    public static final int notNullDimCntFieldIndex = 2;
    public static final int statusFieldIndex = 3;
    public static final int errMsgFieldIndex = 4;

    private long transId;
    private Long dimGrpTypeId;
    private Long key;
    private final List<String> fixPosColumns = new ArrayList<>();
    private final List<FlexColumn> flexColumns = new ArrayList<>();

    public void addFixPosColumn(String name, String column) {
        // Only column is stored and appended after the fixed columns added earlier.
        fixPosColumns.add(column);
    }

    public void addFlexColumn(String number, String alias, Long dimId, DataValueTypeEnum dataType, String refEntityNum, int index) {
        // The alias becomes the column name; of the other arguments only dataType is kept.
        flexColumns.add(new FlexColumn(alias, dataType));
    }

    public int getColumnCnt() {
        // For example, 5 fixed and 3 flex columns give 8.
        return fixPosColumns.size() + flexColumns.size();
    }

    public int getColumnCnt(IAddSqlColumn.ColumnGrpType grpType) {
        // Any group type other than FixPosColumn counts the flex columns.
        return grpType == IAddSqlColumn.ColumnGrpType.FixPosColumn ? fixPosColumns.size() : flexColumns.size();
    }

    public List<String> getFixPosColumns() {
        return fixPosColumns;
    }

    public List<FlexColumn> getFlexColumns() {
        return flexColumns;
    }

    public long getTransId() {
        return transId;
    }

    public void setTransId(long transId) {
        this.transId = transId;
    }

    public Long getDimGrpTypeId() {
        return dimGrpTypeId;
    }

    public void setDimGrpTypeId(Long dimGrpTypeId) {
        this.dimGrpTypeId = dimGrpTypeId;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        // Two metas whose keys are both null are also equal.
        return o instanceof BizDataSimpleTableMeta && Objects.equals(key, ((BizDataSimpleTableMeta) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    /**
     * 维度列：列名与数据类型
     */
    public static class FlexColumn {
        private final String column;
        private final DataValueTypeEnum dataType;

        FlexColumn(String column, DataValueTypeEnum dataType) {
            this.column = column;
            this.dataType = dataType;
        }

        public String getColumn() {
            return column;
        }

        public DataValueTypeEnum getDataType() {
            return dataType;
        }
    }
}
