package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * A value looked up in a value mapping type (fah_valmap_typenew): each input field of its structure
 * is read from the source row by its number, taken as a formula (a source bill field in the plain
 * case), and the mapping line (fah_valmap) of the type with those input values, joined by "|" in
 * the order of the fields' ids, that is valid on the booked date gives the value.
 */
public class VchFlexMappingGetHandle extends AbstractGetValueHandle<Object> {

    private final Long mappingTypeId;
    /** The handles that read the input fields, in the order of the fields' ids. */
    private final List<FormulaGetHandle<Object>> inputHandles = new ArrayList<>();
    private boolean autoCheck;

    public VchFlexMappingGetHandle(ISingleTaskContext taskContext, Long mappingTypeId) {
        super(taskContext);
        this.mappingTypeId = mappingTypeId;
        Compile();
    }

    @Override
    public void Compile() {
        for (FlexFieldCfg input : new TreeMap<>(BuildVoucherUtils.getInputFlexProp(mappingTypeId)).values()) {
            inputHandles.add(new FormulaGetHandle<>(taskContext, input.getNumber(), null));
        }
        description = String.format(ResManager.loadKDString("值映射取值：%s", "VchFlexMappingGetHandle_0", "fi-ai-mservice"), mappingTypeId);
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        inputHandles.forEach(h -> vars.addAll(h.getVars()));
        return vars;
    }

    public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
        inputHandles.forEach(h -> h.matchFunction(fldProperties, sourceRow));
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        return GetVchFldValue(fldProperties, sourceRow, extRow, null);
    }

    /**
     * Null when no mapping line matches; a line matches on any date when bookDate is null.
     */
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow, Date bookDate) {
        StringJoiner input = new StringJoiner("|");
        for (FormulaGetHandle<Object> handle : inputHandles) {
            Object value = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
            input.add(value == null ? "" : value.toString());
        }
        QFilter filter = new QFilter("maptype", "=", mappingTypeId).and(new QFilter("inputvalue", "=", input.toString()));
        if (bookDate != null) {
            filter.and(new QFilter("startdate", "<=", bookDate)).and(new QFilter("enddate", ">=", bookDate));
        }
        DynamicObject line = QueryServiceHelper.queryOne("fah_valmap", "outputvalue", filter.toArray());
        if (autoCheck) {
            taskContext.getBuildVchContext().getLogger().WriteInfoLog(description + ": " + input + " -> " + (line == null ? null : line.get("outputvalue")));
        }
        return line == null ? null : line.get("outputvalue");
    }
}
