// Stand-in for the platform class: a text property; the stand-in uses it for text primary keys.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty implements ISimpleProperty {

    public VarcharProp(String name, String alias) {
        super(name, alias, null, null);
    }
}
