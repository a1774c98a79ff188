/*
 * Describes one source query of a rule: the main entity key, the ordered aliases of the fields to
 * read, and the accounting purposes that consume its rows. getSqlPrefix turns the aliases into the
 * select part of the query.
 */
package kd.fi.v2.fah.models.xla;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.v2.fah.models.MainEntityKey;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 核算规则的一组来源单据取数：查询字段（第 0 位为单据编号）、主键字段、各核算用途的配置
 */
public class XLARuleSourceDataGroup implements Serializable {

    private final MainEntityKey key;
    /**
     * Insertion-ordered, so iterating it follows the order in which fields were added.
     */
    private final BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos = new BaseMutableArrayMapStorage<>();
    private final List<XLARuleAcctPurpGroup> xlaRuleAcctPurpCol = new ArrayList<>();

    public XLARuleSourceDataGroup(MainEntityKey key) {
        this.key = key;
    }

    public MainEntityKey getKey() {
        return key;
    }

    public BaseMutableArrayMapStorage<String, FieldAliasInfo> getFieldAliasInfos() {
        return fieldAliasInfos;
    }

    public List<XLARuleAcctPurpGroup> getXlaRuleAcctPurpCol() {
        return xlaRuleAcctPurpCol;
    }

    public String getSqlPrefix() {
        // Rebuilt from the current aliases on every call, so fields added later show up in the
        // next result.
        return FieldAliasInfo.toSelect(fieldAliasInfos);
    }
}
