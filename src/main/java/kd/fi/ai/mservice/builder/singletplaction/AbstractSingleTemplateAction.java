/*
 * Base for the steps run on a template. Do stores the template context, its result and the run's
 * build context in fields, then calls DoAction, which subclasses override and which does nothing
 * here.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTemplateResult;
import kd.fi.ai.mservice.builder.context.SingleTemplateContext;

/**
 * One step on a template of a run, before its bills are split into tasks.
 */
public abstract class AbstractSingleTemplateAction {

    protected SingleTemplateContext templateContext;
    protected SingleTemplateResult templateResult;
    protected IBuildVchContext context;

    public void Do(SingleTemplateContext templateContext, SingleTemplateResult templateResult) {
        this.templateContext = templateContext;
        this.templateResult = templateResult;
        this.context = templateContext.getBuildVchContext();
        DoAction();
    }

    protected void DoAction() {
    }

    /**
     * Uses context, so it works only after Do has set it.
     */
    protected void WriteInfoLog(String msg) {
        context.getLogger().WriteInfoLog(msg);
    }
}
