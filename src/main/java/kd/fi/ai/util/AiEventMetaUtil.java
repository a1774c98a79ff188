package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The entity type of the events of an event class (ai_eventclass): the entity its row names.
 */
public class AiEventMetaUtil {

    public static MainEntityType getEntityType(long eventClassId) {
        DynamicObject eventClass = QueryServiceHelper.queryOne("ai_eventclass", "entity", new QFilter("id", "=", eventClassId).toArray());
        return eventClass == null ? null : EntityMetadataCache.getDataEntityType(eventClass.getString("entity"));
    }
}
