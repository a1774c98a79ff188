/*
 * Reads the voucher-building settings of each bill type from ai_dapconfig once per process and
 * memoizes them by entity and event class. It also loads the templates that match query filters.
 * loadDapConfig runs only when getDapConfigCache misses. The cached DapConfig is shared, so
 * changing it changes it for every later caller, and later edits to ai_dapconfig are not seen by
 * this process.
 */
package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.mservice.builder.helper.TplHelper;

/**
 * The voucher building settings of bill types, cached in this process, and the templates.
 */
public class DapCache {

    private static final Map<String, DapConfig> CONFIGS = new ConcurrentHashMap<>();

    /**
     * The ai_dapconfig of a bill type (of an event class, when eventClassID is not 0). A bill type
     * without one gets the default settings.
     */
    public static DapConfig getDapConfigCache(String entity, long eventClassID) {
        // The key joins entity and event class with "|", such as "billA|0"; if loading throws,
        // nothing is cached and the next call retries.
        return CONFIGS.computeIfAbsent(entity + "|" + eventClassID, k -> loadDapConfig(entity, eventClassID));
    }

    private static DapConfig loadDapConfig(String entity, long eventClassID) {
        DapConfig config = new DapConfig();
        config.setBillentity(entity);
        config.setEventClassID(eventClassID);
        QFilter filter = new QFilter("billentity", "=", entity);
        // With eventClassID 0 only the entity filters, so rows of any event class may match.
        if (eventClassID != 0L) {
            filter.and(new QFilter("eventclass", "=", eventClassID));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("ai_dapconfig",
                "entrysum,delaybuildevent,savebizvoucherentry,bizorgfields", filter.toArray());
        // When several rows match, the last row read sets each flag, and the org field list keeps
        // the last nonblank value. With no rows, every flag stays false and the org field list
        // stays empty.
        for (DynamicObject row : rows) {
            config.setEntrysum(row.getBoolean("entrysum"));
            config.setDelaybuildevent(row.getBoolean("delaybuildevent"));
            config.setSavebizvoucherentry(row.getBoolean("savebizvoucherentry"));
            String orgFields = row.getString("bizorgfields");
            if (StringUtils.isNotBlank(orgFields)) {
                // The split does not trim, so "a, b" gives "a" and " b".
                config.setBizOrgFields(Arrays.asList(orgFields.split(",")));
            }
        }
        return config;
    }

    /**
     * The templates (ai_vchtemplate) that meet all the filters.
     */
    public static List<VCHTemplate> getTemplateByFilters(List<QFilter> filters) {
        List<Long> ids = new ArrayList<>();
        for (Object id : QueryServiceHelper.queryPrimaryKeys("ai_vchtemplate", filters.toArray(new QFilter[0]), null, -1)) {
            // Going through Number accepts keys of any numeric type.
            ids.add(((Number) id).longValue());
        }
        // The order follows the map returned by loadVchTemplates, not the query.
        return new ArrayList<>(new TplHelper().loadVchTemplates(ids).values());
    }
}
