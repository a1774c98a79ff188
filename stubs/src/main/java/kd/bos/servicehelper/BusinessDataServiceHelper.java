// Stand-in for the platform class: loads whole DynamicObjects (every field, entry and multi-base-data row; references one level deep) through the ORM.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** A select list names the fields the caller reads; the objects hold all fields anyway. Nothing is cached. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return ORM.create().load(entity, ORM.create().queryPrimaryKeys(entity, filters, null, -1));
    }

    /** The objects that pass the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, selectFields, filters)) {
            objs.put(obj.getPkValue(), obj);
        }
        return objs;
    }

    /** The object of that primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        DynamicObject[] objs = ORM.create().load(entity, Collections.singletonList(pk));
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity, selectFields);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /** The objects of those primary keys; for a type from OrmUtils, as beans of its class. */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        DynamicObject[] objs = ORM.create().load(type.getName(), Arrays.asList(pks));
        Class<?> beanClass = type instanceof MainEntityType ? ((MainEntityType) type).getBeanClass() : null;
        if (beanClass == null) {
            return objs;
        }
        Object[] beans = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            beans[i] = OrmUtils.toBean(objs[i], beanClass);
        }
        return beans;
    }
}
