/*
 * Picks one inner handle at compile time from the accounts setting's source type, then passes
 * getVars, the description and each row's value through to it. Each value is turned into a Long
 * id.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * The account of a template entry by its accounts setting: fixed, a formula, an account mapping
 * or a value mapping. The value is the account id, 0 when none is got.
 */
public class AcctGetHandle extends AbstractGetValueHandle<Long> {

    private final VchTplAccts vchTempAccts;
    private AbstractGetValueHandle<Object> handler;

    public AcctGetHandle(ISingleTaskContext taskContext, VchTplAccts vchTempAccts) {
        super(taskContext);
        this.vchTempAccts = vchTempAccts;
        Compile();
    }

    @Override
    public void Compile() {
        String sourceType = vchTempAccts.getSourcetype();
        // Source types are compared ignoring case, and any other value, null included, means a
        // fixed account.
        if ("mapping".equalsIgnoreCase(sourceType)) {
            handler = new AccountGetFromMapHandle(taskContext, vchTempAccts);
        } else if ("flexmapping".equalsIgnoreCase(sourceType)) {
            handler = new VchFlexMappingGetHandle(taskContext, vchTempAccts.getMappingid());
        } else if ("formula".equalsIgnoreCase(sourceType)) {
            // A blank formula gives 0L as a constant.
            handler = new FormulaGetHandle<>(taskContext, vchTempAccts.getFormula(), 0L);
        } else {
            // A null formula makes the inner handle return the fixed account id on every row.
            handler = new FormulaGetHandle<>(taskContext, null, vchTempAccts.getAccountid());
        }
        description = handler.getDescription();
    }

    public AbstractGetValueHandle<Object> getHandler() {
        return handler;
    }

    public VchTplAccts getVchTempAccts() {
        return vchTempAccts;
    }

    @Override
    public List<IVariableMode> getVars() {
        return handler.getVars();
    }

    @Override
    public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Null or unconvertible results, such as a mapping miss, become 0.
        return ObjectConverterFactory.getLong(handler.GetVchFldValue(fldProperties, sourceRow, extRow), 0L);
    }
}
