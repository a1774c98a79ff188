// Stand-in for the platform class: a long property; the stand-in uses it for numeric primary keys.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty implements ISimpleProperty {

    public LongProp(String name, String alias) {
        super(name, alias, null, null);
    }
}
