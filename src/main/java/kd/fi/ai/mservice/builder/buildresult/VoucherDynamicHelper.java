package kd.fi.ai.mservice.builder.buildresult;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.exception.DapException;

/**
 * Copies the properties of a voucher bean into the object of its entity, each into the field of the
 * same name in any case, or, for an id, into the reference of that name less its suffix Id;
 * properties without such a field are left out.
 */
class VoucherDynamicHelper {

    static void copy(Object bean, DynamicObject dyn) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                String field = pd.getName().toLowerCase();
                if (dyn.getDataEntityType().getProperty(field) == null && field.endsWith("id")) {
                    field = field.substring(0, field.length() - 2);
                }
                if (pd.getReadMethod() != null && dyn.getDataEntityType().getProperty(field) != null
                        && !Collection.class.isAssignableFrom(pd.getPropertyType())) {
                    dyn.set(field, pd.getReadMethod().invoke(bean));
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new DapException(e);
        }
    }

    /**
     * The reverse of copy: sets the properties of the bean from the fields of a loaded object,
     * a reference giving its id.
     */
    static void copyBack(DynamicObject dyn, Object bean) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
                String field = pd.getName().toLowerCase();
                boolean ref = dyn.getDataEntityType().getProperty(field) == null && field.endsWith("id");
                if (ref) {
                    field = field.substring(0, field.length() - 2);
                }
                Class<?> type = pd.getPropertyType();
                if (pd.getWriteMethod() == null || dyn.getDataEntityType().getProperty(field) == null || Collection.class.isAssignableFrom(type)) {
                    continue;
                }
                Object value = dyn.get(ref ? field + "_id" : field);
                if (value instanceof Number && (type == long.class || type == Long.class)) {
                    value = ((Number) value).longValue();
                } else if (value instanceof Number && type == int.class) {
                    value = ((Number) value).intValue();
                }
                if (value != null || !type.isPrimitive()) {
                    pd.getWriteMethod().invoke(bean, value);
                }
            }
        } catch (IntrospectionException | IllegalAccessException | InvocationTargetException e) {
            throw new DapException(e);
        }
    }
}
