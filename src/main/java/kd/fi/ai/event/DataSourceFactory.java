package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.AiEventMetaUtil;

/**
 * Where the data of accounting events is read: the rows of the entity of their event class.
 */
public class DataSourceFactory {

    private static final EventDataSource DATA_SOURCE = new EventDataSource();

    public static EventDataSource getDataSource() {
        return DATA_SOURCE;
    }

    /**
     * Reads the events of an event class.
     */
    public static class EventDataSource {

        /**
         * How the events are read: all of them at once.
         */
        public List<Object> batchEvtEntry(Object eventClassId, Set<Object> eventIds) {
            return Collections.singletonList(eventIds);
        }

        /**
         * The selected fields of events: one event, or one entry of it (PkEntryPkPair), or several.
         */
        public DynamicObjectCollection getEventObjectCollection(Object eventClassId, Object eventInfo, String selectFields) {
            MainEntityType type = AiEventMetaUtil.getEntityType(Long.parseLong(eventClassId.toString()));
            String pk = type.getPrimaryKey().getName();
            QFilter filter;
            if (eventInfo instanceof PkEntryPkPair) {
                PkEntryPkPair pair = (PkEntryPkPair) eventInfo;
                filter = new QFilter(pk, "=", pair.getPk());
                if (pair.getEntryPk() != null) {
                    EntityType entry = type.getAllEntities().values().stream().filter(e -> e.getParent() != null).findFirst().orElse(type);
                    filter.and(new QFilter(entry.getName() + "." + entry.getPrimaryKey().getName(), "=", pair.getEntryPk()));
                }
            } else {
                filter = new QFilter(pk, "in", eventInfo instanceof Collection ? new ArrayList<>((Collection<?>) eventInfo) : Collections.singletonList(eventInfo));
            }
            return QueryServiceHelper.query(type.getName(), selectFields, filter.toArray());
        }
    }
}
