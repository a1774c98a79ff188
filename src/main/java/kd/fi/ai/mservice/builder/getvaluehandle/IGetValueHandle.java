package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Computes one voucher field from a source row, as the template sets it.
 */
public interface IGetValueHandle {

    Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow);

    /**
     * How the value is got, for the build report.
     */
    String getDescription();
}
