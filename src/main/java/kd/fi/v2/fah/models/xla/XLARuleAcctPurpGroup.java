/*
 * Gathers one accounting purpose's settings inside a rule: its id, voucher type handle, merge rule
 * id, merge field names, header field handles and line configurations. The three lists start empty
 * and are filled through their getters. Book lookup is delegated to FahGenerateXLADataDao.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.v2.fah.dao.FahGenerateXLADataDao;

/**
 * 核算规则中一个核算用途的配置：头字段取值、凭证字、合并规则与合并字段、规则行
 */
public class XLARuleAcctPurpGroup implements Serializable {

    private final Long acctPurposeId;
    private final XLAFieldHandle voucherType;
    private final Long groupmergeruleId;
    private final List<String> billMergeField = new ArrayList<>();
    private final List<XLAFieldHandle> fieldHandle = new ArrayList<>();
    private final List<XLARuleLineConfig> xlaRuleLineCol = new ArrayList<>();

    public XLARuleAcctPurpGroup(Long acctPurposeId, XLAFieldHandle voucherType, Long groupmergeruleId) {
        this.acctPurposeId = acctPurposeId;
        this.voucherType = voucherType;
        this.groupmergeruleId = groupmergeruleId;
    }

    public Long getAcctPurposeId() {
        return acctPurposeId;
    }

    /**
     * 按业务组织与核算用途取账簿
     */
    public AcctBookHandle getAcctBookHandle() {
        // Returns a method reference, so each getValue call queries
        // FahGenerateXLADataDao.getAcctBooks with the organization and purpose given. Nothing is
        // cached here.
        return FahGenerateXLADataDao::getAcctBooks;
    }

    public XLAFieldHandle getVoucherType() {
        return voucherType;
    }

    public Long getGroupmergeruleId() {
        return groupmergeruleId;
    }

    public List<String> getBillMergeField() {
        return billMergeField;
    }

    /**
     * XLA头字段的取值
     */
    public Collection<XLAFieldHandle> getFieldHandle() {
        return fieldHandle;
    }

    public List<XLARuleLineConfig> getXlaRuleLineCol() {
        return xlaRuleLineCol;
    }

    /**
     * Shape of the book lookup: organization id and purpose id go in, and the matching books come
     * out.
     */
    public interface AcctBookHandle {
        Collection<XLAAccountBook> getValue(Long orgId, Long acctPurposeId);
    }
}
