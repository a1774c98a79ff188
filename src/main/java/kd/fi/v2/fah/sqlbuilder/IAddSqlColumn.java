/*
 * Declares the two kinds of column groups, fixed-position and flexible, as a nested enum.
 */
package kd.fi.v2.fah.sqlbuilder;

/**
 * 表结构中列的分组
 */
public interface IAddSqlColumn {

    enum ColumnGrpType {
        FixPosColumn, FlexColumn
    }
}
