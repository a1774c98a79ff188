/*
 * Keeps flex fields in the order they are added and hands them out through iteration; add appends
 * without checking for duplicates or null.
 */
package kd.fi.v2.fah.models.flex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A group of flex fields, in their order.
 */
public class FlexFieldGrpCfg implements Iterable<FlexFieldCfg> {

    private final List<FlexFieldCfg> fields = new ArrayList<>();

    public void add(FlexFieldCfg field) {
        fields.add(field);
    }

    @Override
    public Iterator<FlexFieldCfg> iterator() {
        return fields.iterator();
    }
}
