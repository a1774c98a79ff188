package kd.fi.ai.mservice.builder.context;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;

/**
 * What the template actions of a run read: the book, the bill type and one of its templates.
 */
public class SingleTemplateContext {

    private final IBuildVchContext buildVchContext;
    private final AcctBookInfo book;
    private final SourceBillInfo sourceBill;
    private final VCHTemplate vchTemplate;
    private final BuildVchPlugProxy plugProxy = new BuildVchPlugProxy();
    /**
     * The entry count above which a bill type's entries are split into tasks; null for the default.
     */
    private Integer entryMax;

    public SingleTemplateContext(IBuildVchContext buildVchContext, AcctBookInfo book, SourceBillInfo sourceBill, VCHTemplate vchTemplate) {
        this.buildVchContext = buildVchContext;
        this.book = book;
        this.sourceBill = sourceBill;
        this.vchTemplate = vchTemplate;
    }

    public IBuildVchContext getBuildVchContext() {
        return buildVchContext;
    }

    public AcctBookInfo getBook() {
        return book;
    }

    public SourceBillInfo getSourceBill() {
        return sourceBill;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public BuildVchPlugProxy getPlugProxy() {
        return plugProxy;
    }

    public Integer getEntryMax() {
        return entryMax;
    }
}
