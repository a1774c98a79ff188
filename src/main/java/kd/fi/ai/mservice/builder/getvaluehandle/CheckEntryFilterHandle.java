package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Whether a source row builds an entry of a template entry: its filter holds on the row, or it has
 * none.
 */
public class CheckEntryFilterHandle extends ConditionGetHandle {

    public CheckEntryFilterHandle(ISingleTaskContext taskContext, String entryFilter) {
        super(taskContext, entryFilter, Boolean.TRUE);
    }
}
