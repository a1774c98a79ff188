/*
 * Buffers rows for one table's batch insert. Callers fill the current row by column index through
 * the parameter buffer, call moveToNextParamRow to queue it, then use getInsertSql and
 * getSqlParams to run the batch. The first access to a new row allocates it and stores a
 * DB.genLongId value in column 0.
 */
package kd.fi.v2.fah.sqlbuilder.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;

/**
 * 一张表的批量插入：列名、待插入行，新行创建时即取得主键（第一列）
 */
public class BaseInsertSqlBuilder implements Serializable {

    private final String tableName;
    private final String[] columns;
    private final List<Object[]> sqlParams = new ArrayList<>();
    private final ParamBuffer sqlParamBuffer = new ParamBuffer();

    public BaseInsertSqlBuilder(String tableName, String... columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public String getInsertSql() {
        // There is one placeholder per column; for example, three columns give values (?,?,?). At
        // least one column is required, since repeat receives the column count minus one.
        return "insert into " + tableName + " (" + String.join(",", columns) + ") values (" + "?,".repeat(columns.length - 1) + "?)";
    }

    public int getPK_Column_Index() {
        return 0;
    }

    public ISqlParamBuffer getSqlParamBuffer() {
        return sqlParamBuffer;
    }

    public List<Object[]> getSqlParams() {
        return sqlParams;
    }

    public int getSqlParamRowCnt() {
        return sqlParams.size();
    }

    /**
     * Drops only the queued rows; a row still being filled stays current.
     */
    public void clearSqlParamData() {
        sqlParams.clear();
    }

    private class ParamBuffer implements ISqlParamBuffer, Serializable {

        private Object[] currentRow;

        @Override
        public void set(int index, Object value) {
            getCurrentRow()[index] = value;
        }

        @Override
        public Object get(int index) {
            return getCurrentRow()[index];
        }

        @Override
        public Object[] getCurrentRow() {
            // Any call to set, get or getCurrentRow starts a row, so even a read takes a new
            // generated id.
            if (null == currentRow) {
                currentRow = new Object[columns.length];
                currentRow[getPK_Column_Index()] = DB.genLongId(tableName);
            }
            return currentRow;
        }

        @Override
        public int moveToNextParamRow() {
            // The row array itself is queued, not copied. Clearing currentRow makes the next
            // access start a fresh row with a new id.
            sqlParams.add(getCurrentRow());
            currentRow = null;
            return sqlParams.size();
        }

        @Override
        public int size() {
            return sqlParams.size();
        }

        @Override
        public void clear() {
            // Drops only the queued rows; a row still being filled stays current.
            sqlParams.clear();
        }
    }
}
