package kd.fi.ai.builder;

/**
 * Level of a build report line: an error stops the bill's voucher, a warning does not.
 */
public enum VoucherErrLevel {
    Error, Warning
}
