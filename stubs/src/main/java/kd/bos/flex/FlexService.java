// Stand-in for the platform class: kd.bos.flex.FlexService
package kd.bos.flex;

import java.util.List;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Saves combinations of flex field values (assist groups, bd_assgrp): each gets the id of the
 * saved combination with the same values, a new one when there is none, and 0 when it has no
 * value.
 */
public class FlexService {

    public static void batchSaveFlexData(int type, List<FlexEntireData> datas) {
        for (FlexEntireData data : datas) {
            TreeMap<String, Object> values = new TreeMap<>();
            data.getFlexDatas().forEach(d -> values.put(d.getProperty().getFlexField(), d.getValue()));
            if (values.isEmpty()) {
                data.setId(0L);
                continue;
            }
            StringJoiner text = new StringJoiner(";");
            values.forEach((field, value) -> text.add(field + "=" + value));
            DynamicObject found = QueryServiceHelper.queryOne("bd_assgrp", "id", new QFilter("value", "=", text.toString()).toArray());
            if (found == null) {
                found = BusinessDataServiceHelper.newDynamicObject("bd_assgrp");
                found.set("value", text.toString());
                SaveServiceHelper.save(new DynamicObject[]{found});
            }
            data.setId(found.getLong("id"));
        }
    }
}
