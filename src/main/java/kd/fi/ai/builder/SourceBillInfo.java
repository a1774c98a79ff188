package kd.fi.ai.builder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.dap.DapConfig;

/**
 * One source bill type of a book in a build run: the selected bill ids, their templates by id, and
 * the DAP configuration of the type.
 */
public class SourceBillInfo {

    private String entityNumber;
    private long eventClassID;
    private Set<Object> billIds = new HashSet<>();
    private Map<String, VCHTemplate> vchTemplates = new HashMap<>();
    private DapConfig config;
    private boolean multiDap;
    private boolean ignoreTemplateUnique;
    private boolean ignorebillstatus;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getEventClassID() {
        return eventClassID;
    }

    public void setEventClassID(long eventClassID) {
        this.eventClassID = eventClassID;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Object> billIds) {
        this.billIds = billIds;
    }

    public Map<String, VCHTemplate> getVchTemplates() {
        return vchTemplates;
    }

    public void setVchTemplates(Map<String, VCHTemplate> vchTemplates) {
        this.vchTemplates = vchTemplates;
    }

    @JSONField(serialize = false)
    public DapConfig getConfig() {
        return config;
    }

    public void setConfig(DapConfig config) {
        this.config = config;
    }

    /**
     * True when the bill type builds vouchers in more than one book, so its business vouchers of
     * one book are not deleted for another.
     */
    public boolean isMultiDap() {
        return multiDap;
    }

    public void setMultiDap(boolean multiDap) {
        this.multiDap = multiDap;
    }

    public boolean isIgnoreTemplateUnique() {
        return ignoreTemplateUnique;
    }

    public void setIgnoreTemplateUnique(boolean ignoreTemplateUnique) {
        this.ignoreTemplateUnique = ignoreTemplateUnique;
    }

    public boolean isIgnorebillstatus() {
        return ignorebillstatus;
    }

    public void setIgnorebillstatus(boolean ignorebillstatus) {
        this.ignorebillstatus = ignorebillstatus;
    }
}
