// Stand-in for the platform class: kd.bos.ext.fi.ai.VoucherOperation.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Create, Delete
}
