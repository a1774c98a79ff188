package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters that plug-ins add to the bills a template reads.
 */
public class BuildBillFilterEventArgs {

    private Object tplContext;
    private final List<QFilter> plugFilters = new ArrayList<>();

    public Object getTplContext() {
        return tplContext;
    }

    public void setTplContext(Object tplContext) {
        this.tplContext = tplContext;
    }

    public List<QFilter> getPlugFilters() {
        return plugFilters;
    }
}
