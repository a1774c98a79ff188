package kd.fi.ai.dap;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Caches of this process for the voucher building settings.
 */
public class DapCache {

    private static final Map<String, DapConfig> CONFIGS = new ConcurrentHashMap<>();

    /**
     * The ai_dapconfig of a bill type (of an event class, when eventClassID is not 0). A bill type
     * without one gets the default settings.
     */
    public static DapConfig getDapConfigCache(String entity, long eventClassID) {
        return CONFIGS.computeIfAbsent(entity + "|" + eventClassID, k -> loadDapConfig(entity, eventClassID));
    }

    private static DapConfig loadDapConfig(String entity, long eventClassID) {
        DapConfig config = new DapConfig();
        config.setBillentity(entity);
        config.setEventClassID(eventClassID);
        QFilter filter = new QFilter("billentity", "=", entity);
        if (eventClassID != 0L) {
            filter.and(new QFilter("eventclass", "=", eventClassID));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("ai_dapconfig",
                "entrysum,delaybuildevent,savebizvoucherentry,bizorgfields", filter.toArray());
        for (DynamicObject row : rows) {
            config.setEntrysum(row.getBoolean("entrysum"));
            config.setDelaybuildevent(row.getBoolean("delaybuildevent"));
            config.setSavebizvoucherentry(row.getBoolean("savebizvoucherentry"));
            String orgFields = row.getString("bizorgfields");
            if (StringUtils.isNotBlank(orgFields)) {
                config.setBizOrgFields(Arrays.asList(orgFields.split(",")));
            }
        }
        return config;
    }
}
