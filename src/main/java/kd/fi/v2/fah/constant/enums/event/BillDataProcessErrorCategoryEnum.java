/*
 * These categories carry no code; each constant's name is its only identifier.
 */
package kd.fi.v2.fah.constant.enums.event;

/**
 * 单据跳过或失败的原因分类
 */
public enum BillDataProcessErrorCategoryEnum {
    LOCK_FAILED, BILL_STATUS_ERROR, VCH_CREATED, UNMATCHED_DISPATCH_RULE, UNMATCHED_GEN_RULE,
    EVT_HEAD_HAS_FAILED, EVT_HAS_FAILED, BILL_NOT_SATISFIED_REVERSE
}
