// Stand-in for the platform class: the entity types, made once from the metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The type of the entity; throws for an entity that no metadata file declares. */
    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            EntityMeta meta = EntityMeta.get(name);
            if (meta == null) {
                throw new KDBizException("The entity " + name + " does not exist.");
            }
            type = "bill".equals(meta.kind) ? new BillEntityType(meta)
                    : "basedata".equals(meta.kind) ? new BasedataEntityType(meta) : new MainEntityType(meta);
            TYPES.putIfAbsent(name, type);
        }
        return TYPES.get(name);
    }

    /** The operations the entity declares: none, as the metadata files declare no operations. */
    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        return new ArrayList<>();
    }
}
