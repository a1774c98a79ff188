// Stand-in for the platform class: queries of an entity's rows through the ORM (select lists and filters: see ORM).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(entity, selectFields, filters, orderBy, top);
    }

    /** The rows as plain objects, their properties named by the select items' aliases or texts. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().toPlainDynamicObjectCollection(ORM.create().queryDataSet(entity, selectFields, filters, null, -1));
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(
                ORM.create().queryDataSet(entity, selectFields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryPrimaryKeys(entity, filters, orderBy, top);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
    }
}
