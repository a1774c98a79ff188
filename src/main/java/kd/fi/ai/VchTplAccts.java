package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The account of a template entry: a fixed account ("fix"), a formula on the source row
 * ("formula"), an account mapping ("mapping", ai_accountmaptype by master id, its factors read
 * from the row) or a value mapping ("flexmapping", fah_valmap_typenew).
 */
public class VchTplAccts {

    private String sourcetype = "fix";
    private long accountid;
    private String formula;
    private long mappingid;
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getAccountid() {
        return accountid;
    }

    public void setAccountid(long accountid) {
        this.accountid = accountid;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * The master id of the account mapping, or the id of the value mapping type.
     */
    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        this.factorMaps = factorMaps;
    }
}
