package kd.fi.ai.mservice.builder.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VCHTemplate;

/**
 * Loads voucher templates.
 */
public class TplHelper {

    /**
     * The templates of the given ids (ai_vchtemplate), by id; an id without a template is left out.
     * The number, name and source bill of the row replace those in the template's JSON.
     */
    public Map<Long, VCHTemplate> loadVchTemplates(Collection<Long> ids) {
        Map<Long, VCHTemplate> templates = new HashMap<>(ids.size());
        for (DynamicObject row : QueryServiceHelper.query("ai_vchtemplate", "id,number,name,fsourcebill,json",
                new QFilter("id", "in", ids).toArray())) {
            VCHTemplate template = VCHTemplate.deserializeFromString(row.getString("json"), null);
            template.setId(Long.toString(row.getLong("id")));
            template.setBillNo(row.getString("number"));
            template.setName(row.getString("name"));
            template.setSourceBill(row.getString("fsourcebill"));
            templates.put(row.getLong("id"), template);
        }
        return templates;
    }
}
