/*
 * Builds entity-qualified field names from bill metadata: header fields keep their bare name, and
 * fields of an entry entity get the entity name and a dot in front. The bill-type and primary-key
 * lookups find the owning entity in the metadata cache and then pass it to getFieldFullNum.
 */
package kd.fi.v2.fah.utils;

import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class EventRuleUtils {

    /**
     * 带实体前缀的字段全名：单据头字段不带前缀，分录字段如 entry.amount
     */
    public static String getFieldFullNum(EntityType entityType, String field) {
        return entityType instanceof MainEntityType ? field : entityType.getName() + "." + field;
    }

    /**
     * 按单据的元数据补全字段前缀；已带前缀或找不到的字段原样返回
     */
    public static String getFieldFullNumByBillType(String billType, String field) {
        // Any dot is taken as an existing prefix, so such names skip the metadata lookup.
        if (field.contains(".")) {
            return field;
        }
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(billType).findProperty(field);
        return null == property ? field : getFieldFullNum((EntityType) property.getParent(), field);
    }

    /**
     * 单据或其分录实体的主键字段全名，如 id 或 entry.id
     */
    public static String getPkFieldFullNum(String billType, String entityName) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(billType);
        // An entity name equal to the bill type means the header, giving a bare key name; any
        // other name is looked up among the bill's entities.
        EntityType entityType = Objects.equals(billType, entityName) ? mainType : mainType.getAllEntities().get(entityName);
        return getFieldFullNum(entityType, entityType.getPrimaryKey().getName());
    }
}
