/*
 * Lists the reasons XLA generation can fail, each with a default message. The message is localized
 * through the platform resource manager whenever it is read.
 */
package kd.fi.v2.fah.models.xla;

import kd.bos.dataentity.resource.ResManager;

/**
 * 生成XLA数据的错误
 */
public enum GenerateXLAErrorCode {
    RULE_ERROR("核算规则没有取数配置。"),
    EVENTID_ERROR("事件不存在或不属于该单据与规则。"),
    COMMON_ERROR("生成XLA数据失败，请查看XLA数据的错误信息。"),
    XLA_ACCTPURP_ERROR_STATUS("核算用途不存在或已禁用。"),
    XLA_ACCTORG_ERROR_RULE("核算组织为空。"),
    XLA_ACCTORG_ERROR_NOTACCOUNTORG("业务组织不是核算组织。"),
    XLA_ACCTBOOK_ERROR_RULE("核算组织在该核算用途下没有启用的账簿。"),
    XLA_ACCTBOOK_ERROR_CURRENCY("账簿的本位币为空或不存在。"),
    XLA_ACCTBOOK_ERROR_BOOKTYPE("账簿类型为空。"),
    XLA_ACCTBOOK_ERROR_ACCCTTABLE("账簿的科目表为空。"),
    XLA_ACCTBOOK_ERROR_RATETABLE("账簿的汇率表为空。"),
    XLA_PERIODTYPE_ERROR_RULE("账簿的期间类型为空。"),
    XLA_PERIOD_ERROR_RULE("记账日期没有对应的未结账期间。"),
    XLA_ACCTDATE_ERROR_BIZ_DATE("业务日期为空。"),
    XLA_ACCTDATE_ERROR_RULE("记账日期为空。"),
    XLA_VOUCHERTYPE_ERROR_RULE("凭证字为空。"),
    XLA_VOUCHERTYPE_ERROR_STATUS("凭证字不存在或已禁用。"),
    XLA_CREATOR_ERROR_NULL("制单人为空。"),
    XLA_HEAD_AMONTSUM_ERROR("借贷方本位币金额合计不相等。"),
    XLA_LINE_LOCALCURRENCY_ERROR("分录币别与账簿本位币不一致。"),
    XLA_LINE_ACCOUNT_NOTORG("科目不属于账簿的科目表。"),
    XLA_LINE_ACCOUNT_RULE("科目为空或不存在。"),
    XLA_LINE_ACCOUNT_NOTLEAF("科目不是明细科目。"),
    XLA_LINE_ACCOUNT_STATUS("科目已禁用。"),
    XLA_LINE_ASSGRP_ISMUST("必录的核算维度为空。"),
    XLA_LINE_DESC_NULL("摘要为空。");

    /**
     * Default text handed to ResManager.loadKDString together with the resource key.
     */
    private final String errorMessage;

    GenerateXLAErrorCode(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        // The key is the constant name with a fixed prefix, e.g. GenerateXLAErrorCode_RULE_ERROR,
        // in project fi-ai-mservice. It is resolved on every call, not stored.
        return ResManager.loadKDString(errorMessage, "GenerateXLAErrorCode_" + name(), "fi-ai-mservice");
    }
}
