// Stand-in for the platform class: kd.bos.logorm.LogORM, the log store of build reports, here the same database.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public void update(List<DynamicObject> objects) {
        SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
    }
}
