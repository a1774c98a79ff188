package kd.fi.ai.mservice.dao;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The org functions (bos_org_biztype) of orgs, kept in bos_org_biz.
 */
public class OrgBizTypeDao {

    /**
     * Whether an org value may go into a flex field that requires an org function: true when the
     * field's value source is not bos_org, no function is required or there is no value, else
     * whether the org has that function. Results are cached in orgTypeCache.
     */
    public static boolean checkOrgType(Map<String, Boolean> orgTypeCache, Object value, Object orgFuncNumber, String valueSource) {
        if (!"bos_org".equals(valueSource) || StringUtils.isBlank(orgFuncNumber) || !(value instanceof Long)) {
            return true;
        }
        return orgTypeCache.computeIfAbsent(value + "|" + orgFuncNumber, k -> {
            DynamicObject orgFunc = QueryServiceHelper.queryOne("bos_org_biztype", "id", new QFilter("number", "=", orgFuncNumber).toArray());
            return orgFunc != null && QueryServiceHelper.exists("bos_org_biz",
                    new QFilter[]{new QFilter("org", "=", value), new QFilter("biztype", "=", orgFunc.getLong("id"))});
        });
    }

    /**
     * The name of an org function, or an empty text when there is none.
     */
    public static String getOryTypeNameById(Long orgFuncId, String valueSource) {
        DynamicObject orgFunc = orgFuncId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgFuncId, "bos_org_biztype", "id,name");
        return orgFunc == null ? "" : orgFunc.getString("name");
    }
}
