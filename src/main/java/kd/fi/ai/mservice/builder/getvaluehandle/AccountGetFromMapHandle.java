/*
 * Compiles each factor of an account mapping setting into a value handle, then for each row loads
 * the mapping type for the book's accounting org and builds a key map from the factor values. It
 * evaluates only the factors that the type's field entries name, and looks the account up with
 * that key map. A factor with a source field reads that field, and any other factor evaluates its
 * expression. The constructor compiles at once, so the handles exist before getVars or
 * GetVchFldValue runs.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * The account of a template entry from an account mapping: the values of its factors on the row
 * (a source field, or an expression) choose the mapping row whose values are the same.
 */
public class AccountGetFromMapHandle extends AbstractGetValueHandle<Object> {

    private final VchTplAccts vchTempAccts;
    /** The factor key to the handle of its value. */
    private final Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new LinkedHashMap<>();
    /** The factors whose values are base data objects, to be taken by id. */
    private final Map<String, Long> baseDataMap = new HashMap<>();
    /**
     * The expression factor handles, the same objects as those stored under their factor keys in
     * asstFactorHandles.
     */
    private final List<AccGetFromMappingExpHandel> expHandels = new ArrayList<>();

    public AccountGetFromMapHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        Compile();
    }

    @Override
    public void Compile() {
        for (VchTplAcctFactorMap factorMap : vchTempAccts.getFactorMaps()) {
            // A factor whose source field is null, empty or blank falls to its expression; if a
            // factor key repeats, the map keeps only the last handle put under it.
            if (StringUtils.isNotBlank(factorMap.getSourceField())) {
                asstFactorHandles.put(factorMap.getFactor(), new AsstFactorHandle<>(taskContext, factorMap.getSourceField(), null));
            } else {
                AccGetFromMappingExpHandel handel = new AccGetFromMappingExpHandel(taskContext, factorMap);
                expHandels.add(handel);
                asstFactorHandles.put(factorMap.getFactor(), handel);
            }
        }
        description = String.format(ResManager.loadKDString("科目映射取值：%s", "AccountGetFromMapHandle_0", "fi-ai-mservice"), vchTempAccts.getMappingid());
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    public Map<String, AbstractGetValueHandle<?>> getAsstFactorHandles() {
        return asstFactorHandles;
    }

    public Map<String, Long> getBaseDataMap() {
        return baseDataMap;
    }

    public List<AccGetFromMappingExpHandel> getAccGetFromMappingExpHandel() {
        return expHandels;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        // The variables of all factor handles, in factor order since the map is linked; they are
        // not deduplicated.
        asstFactorHandles.values().forEach(h -> vars.addAll(h.getVars()));
        return vars;
    }

    /**
     * The account id, or null when no mapping row has the row's factor values.
     */
    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // The mapping type is loaded again on every call, by the setting's mapping id as master id
        // and the book's accounting org.
        long orgId = taskContext.getBookInfo().getAcctOrgId();
        AccountMapType mapType = BaseDataLoader.loadAccountmaptype(taskContext,
                BaseDataLoader.getBaseDataByMasterId("ai_accountmaptype", vchTempAccts.getMappingid(), orgId));
        Map<String, Object> values = new HashMap<>();
        for (AccountMapTypeFieldMapEntry field : mapType.getFieldMapEntrys()) {
            // A field entry whose entity id matches no factor key adds nothing to the key map.
            AbstractGetValueHandle<?> handle = asstFactorHandles.get(field.getEntityid());
            if (handle != null) {
                // Each value is converted to a Long with null as the default, e.g. a handle
                // returning 1001 puts 1001L under that field key.
                values.put(field.getFieldkey(), ObjectConverterFactory.getLong(handle.GetVchFldValue(fldProperties, sourceRow, extRow), null));
            }
        }
        // The lookup goes by map equality, so the key set and every value must match a mapping row
        // exactly.
        return mapType.getAccounts().get(values);
    }
}
