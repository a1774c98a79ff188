package kd.fi.ai.mservice.builder.buildresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * What the template actions find: the filters of the bills, the bills that pass them and, for
 * bills with very many entries, their entry ids.
 */
public class SingleTemplateResult {

    private final List<QFilter> qFilters = new ArrayList<>();
    private String qFiltersAlias = "";
    private final List<Object> srcBillIds = new ArrayList<>();
    private final Map<Object, List<Long>> billEntryIds = new HashMap<>();
    private String groupEntryName;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getqFiltersAlias() {
        return qFiltersAlias;
    }

    public void setqFiltersAlias(String qFiltersAlias) {
        this.qFiltersAlias = qFiltersAlias;
    }

    public List<Object> getSrcBillIds() {
        return srcBillIds;
    }

    public Map<Object, List<Long>> getBillEntryIds() {
        return billEntryIds;
    }

    public String getGroupEntryName() {
        return groupEntryName;
    }

    public void setGroupEntryName(String groupEntryName) {
        this.groupEntryName = groupEntryName;
    }
}
