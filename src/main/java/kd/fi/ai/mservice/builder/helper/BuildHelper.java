package kd.fi.ai.mservice.builder.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * Small helpers of the voucher building steps.
 */
public class BuildHelper {

    /**
     * Equal in value whatever the scale; null counts as zero.
     */
    public static boolean isEquals(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b) == 0;
    }

    /**
     * Adds the variables to the fields by variable name, once each.
     */
    public static void AddVarsToFldList(Map<String, IVariableMode> fields, List<IVariableMode> vars) {
        for (IVariableMode var : vars) {
            fields.putIfAbsent(var.getVar(), var);
        }
    }

    /**
     * Of two entities of a bill, the one whose rows carry the other's: the entry below the other
     * (an entry below the bill, a sub-entry below its entry); the first when neither is below the
     * other, and the one given when the other is null.
     */
    public static EntityType ComparerEntity(EntityType entity1, EntityType entity2) {
        if (entity1 == null) {
            return entity2;
        }
        if (entity2 == null) {
            return entity1;
        }
        for (IDataEntityType parent = entity2.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == entity1) {
                return entity2;
            }
        }
        return entity1;
    }
}
