// Stand-in for the platform class: reads flex field definitions from the entity bd_flexproperty.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexEntityMetaUtils {

    /**
     * A flex field that has no definition row is taken as free text with no value source.
     */
    public static FlexProperty getFlexProperty(String flexField) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_flexproperty", "valuesource,valuetype,orgfunc,orgfunc.number",
                new QFilter("flexfield", "=", flexField).toArray());
        if (row == null) {
            return new FlexProperty(flexField, null, "3", null, null);
        }
        long orgFunc = row.getLong("orgfunc");
        return new FlexProperty(flexField, row.getString("valuesource"), row.getString("valuetype"),
                orgFunc == 0L ? null : orgFunc, row.getString("orgfunc.number"));
    }
}
