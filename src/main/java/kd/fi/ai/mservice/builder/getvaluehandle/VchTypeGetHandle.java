package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * The voucher type of a template: that of the first of its conditions that holds on the row, else
 * the template's own.
 */
public class VchTypeGetHandle extends AsstLongDirectoryGetHandle {

    private final long vchType;

    public VchTypeGetHandle(ISingleTaskContext taskContext, VCHTemplate template) {
        super(taskContext, template.getVchTypeDirectory(), ResManager.loadKDString("凭证类型", "VchTypeGetHandle_0", "fi-ai-mservice"));
        this.vchType = template.getVchType();
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object value = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        return value == null ? vchType : ObjectConverterFactory.getLong(value, vchType);
    }
}
