package kd.fi.ai.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class AiEventMetaUtil {

    /**
     * The entity of the events of an event class: every class keeps its events in ai_event.
     */
    public static MainEntityType getEntityType(long eventClassId) {
        return EntityMetadataCache.getDataEntityType("ai_event");
    }
}
