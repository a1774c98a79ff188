// Stand-in for the platform class: the entity types of Java beans; a bean class is the entity whose metadata names it as beanClass.
package kd.bos.dataentity.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMeta;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * A bean property maps to the field of the same name in any case, or, for a reference, of that
 * name with the suffix Id; an entry maps to a List property of the entry's name, whose elements
 * are beans of the class the entry's metadata names as beanClass.
 */
public class OrmUtils {

    private static final Map<Class<?>, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        return TYPES.computeIfAbsent(beanClass, c -> {
            EntityMeta meta = EntityMeta.ofBean(c);
            if (meta == null) {
                throw new KDBizException("No entity metadata names the bean class " + c.getName());
            }
            return new MainEntityType(meta, c);
        });
    }

    /** Stand-in only: the DynamicObject of a bean and of its entries' beans. */
    public static DynamicObject toDynamicObject(Object bean, EntityType type) {
        DynamicObject obj = new DynamicObject(type);
        for (PropertyDescriptor pd : properties(bean.getClass())) {
            DynamicProperty property = property(type, pd.getName());
            if (property == null || pd.getReadMethod() == null) {
                continue;
            }
            Object value = invoke(pd.getReadMethod(), bean);
            if (property.getItemType() instanceof EntityType) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (Object row : value == null ? Collections.emptyList() : (Collection<?>) value) {
                    rows.add(toDynamicObject(row, (EntityType) property.getItemType()));
                }
            } else if (property.getItemType() == null) {
                obj.set(property.getName(), value);
            }
        }
        return obj;
    }

    /** Stand-in only: a new bean of that class with the object's values, its entries as new beans. */
    public static Object toBean(DynamicObject obj, Class<?> beanClass) {
        try {
            Object bean = beanClass.getDeclaredConstructor().newInstance();
            fill(obj, bean, false);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in only: sets the primary keys of the bean and of its entries' beans from the saved object. */
    public static void copyIds(DynamicObject obj, Object bean) {
        fill(obj, bean, true);
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Object bean, boolean idsOnly) {
        EntityType type = (EntityType) obj.getDataEntityType();
        for (PropertyDescriptor pd : properties(bean.getClass())) {
            DynamicProperty property = property(type, pd.getName());
            if (property == null || pd.getWriteMethod() == null || pd.getReadMethod() == null) {
                continue;
            }
            if (property.getItemType() instanceof EntityType) {
                List<Object> beans = idsOnly ? (List<Object>) invoke(pd.getReadMethod(), bean) : new ArrayList<>();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                for (int i = 0; beans != null && i < rows.size(); i++) {
                    if (idsOnly) {
                        fill(rows.get(i), beans.get(i), true);
                    } else {
                        beans.add(toBean(rows.get(i), beanClass(((EntityType) property.getItemType()).getMeta())));
                    }
                }
                if (!idsOnly) {
                    invoke(pd.getWriteMethod(), bean, beans);
                }
            } else if (property.getItemType() == null && (!idsOnly || property == type.getPrimaryKey())) {
                Object value = obj.get(property.getName());
                if (value instanceof DynamicObject && !DynamicObject.class.isAssignableFrom(pd.getPropertyType())) {
                    value = ((DynamicObject) value).getPkValue();
                }
                if (value != null) {
                    Object cast = TypeUtils.cast(value, pd.getWriteMethod().getGenericParameterTypes()[0], ParserConfig.getGlobalInstance());
                    invoke(pd.getWriteMethod(), bean, cast);
                }
            }
        }
    }

    private static DynamicProperty property(EntityType type, String beanProperty) {
        for (DynamicProperty property : type.getProperties().values()) {
            if (property.getName().equalsIgnoreCase(beanProperty)
                    || property.getRefEntity() != null && (property.getName() + "Id").equalsIgnoreCase(beanProperty)) {
                return property;
            }
        }
        return null;
    }

    private static PropertyDescriptor[] properties(Class<?> beanClass) {
        try {
            return Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> beanClass(EntityMeta meta) {
        try {
            return Class.forName(String.valueOf(meta.beanClass));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The entry " + meta.name + " names no bean class", e);
        }
    }

    private static Object invoke(Method method, Object bean, Object... args) {
        try {
            return method.invoke(bean, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
