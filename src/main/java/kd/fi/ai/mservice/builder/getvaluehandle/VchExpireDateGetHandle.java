package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * A date of a template setting: a source bill field, today ("newdate") or the given default (for
 * "lastdate" or no setting).
 */
public class VchExpireDateGetHandle extends SourceFieldGetHandle<Date> {

    public VchExpireDateGetHandle(ISingleTaskContext taskContext, VchExpireDate dateSet, Date defValue) {
        super(taskContext, dateSet == null ? null : dateSet.getSingleField(), defValue);
    }

    /**
     * The modes the date is got by, to register their functions.
     */
    public List<Object> getConditionModes() {
        return Collections.singletonList(valueMode);
    }
}
