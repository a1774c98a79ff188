// Stand-in for the platform enum: the special list columns.
package kd.bos.list.column;

public enum ListColumnMeta {
    VoucherNoListColumn
}
