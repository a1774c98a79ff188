// Stand-in for the platform class: one data row of an entity, entry or query, with its values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMeta;
import kd.bos.entity.EntityMetadataCache;

/**
 * Values are kept by property name; a name the object has no value for reads as null (0 for the
 * number getters). A reference holds the referenced DynamicObject or only its id. Besides the
 * property names, a dotted path reads through references ({@code org.name}, {@code org.id}), and
 * {@code <reference>_id} reads or writes a reference's id. An entry or multi-base-data property
 * reads as an empty collection until rows are added. Equality is identity.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get(pkName());
    }

    /** The primary key's name; "id" for a type without one. */
    private String pkName() {
        ISimpleProperty pk = type == null ? null : type.getPrimaryKey();
        return pk == null ? "id" : pk.getName();
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property != null) {
            if (property.getItemType() == null) {
                return null;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
            rows.setParent(this);
            values.put(name, rows);
            return rows;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        if (property == null && name.endsWith("_id") && type != null) {
            String ref = name.substring(0, name.length() - 3);
            if (type.getProperty(ref) != null) {
                name = ref;
            }
        } else if (property != null && property.getItemType() != null && value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).getDynamicObjectType() == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(name, value);
    }

    /** Stand-in only: whether the object holds a value of that property, set or loaded. */
    public boolean hasValue(String name) {
        return values.containsKey(name);
    }

    public long getLong(String name) {
        Object v = idOf(get(name));
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public String getString(String name) {
        Object v = idOf(get(name));
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return v == null ? BigDecimal.ZERO : (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    /** The referenced object; for a reference held as an id, an object holding only that id. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if ("0".equals(v.toString()) || "".equals(v)) {
            return null;
        }
        DynamicProperty property = type == null ? null : type.getProperty(name);
        String entity = property == null ? null : property.getRefEntity();
        DynamicObject ref = new DynamicObject(entity != null && EntityMeta.get(entity) != null
                ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity));
        ref.set(ref.pkName(), v);
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static Object idOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
