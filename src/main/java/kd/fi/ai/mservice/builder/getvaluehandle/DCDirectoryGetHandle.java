package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The direction of a template entry (1 credit, -1 debit): that of the first of its conditions
 * that holds on the row, else the entry's own.
 */
public class DCDirectoryGetHandle extends AsstLongDirectoryGetHandle {

    private final int dcDirectory;

    public DCDirectoryGetHandle(ISingleTaskContext taskContext, VchTplEntry entry) {
        super(taskContext, entry.getDcConditions(), ResManager.loadKDString("借贷方向", "DCDirectoryGetHandle_0", "fi-ai-mservice"));
        this.dcDirectory = entry.getDcDirectory();
    }

    @Override
    public Integer GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        return value == null ? dcDirectory : Integer.valueOf(value.toString());
    }
}
