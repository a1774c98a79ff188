// Stand-in for the platform class: kd.bos.servicehelper.basedata.BaseDataServiceHelper
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The base data an org may use: those it created, and those of no org. A base data type without a
 * creating org is open to all.
 */
public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter orgFilter = getOrgFilter(entity, orgId);
        return QueryServiceHelper.query(entity, selectFields, orgFilter == null ? filter.toArray() : new QFilter[]{filter, orgFilter});
    }

    /**
     * A filter "id in" the ids of the base data the org may use.
     */
    public static QFilter getBaseDataIdInFilter(String entity, Long orgId) {
        QFilter orgFilter = getOrgFilter(entity, orgId);
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", orgFilter == null ? new QFilter[0] : orgFilter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return new QFilter("id", "in", ids);
    }

    private static QFilter getOrgFilter(String entity, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("createorg", "is null", null));
    }
}
