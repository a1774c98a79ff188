/*
 * BaseInsertSqlBuilder supplies the implementation: the index follows its column order, and index
 * 0 holds the generated key.
 */
package kd.fi.v2.fah.sqlbuilder;

/**
 * 插入参数缓冲：当前行按列序号读写，换行后当前行进入待插入行
 */
public interface ISqlParamBuffer {

    void set(int index, Object value);

    Object get(int index);

    Object[] getCurrentRow();

    /**
     * @return 待插入行数
     */
    int moveToNextParamRow();

    int size();

    void clear();
}
