package kd.fi.ai;

/**
 * The dimensions of the main cash flow table of a template entry: set as the accounting
 * dimensions are.
 */
public class VchTplMainAsst extends VchTplAsst {
}
