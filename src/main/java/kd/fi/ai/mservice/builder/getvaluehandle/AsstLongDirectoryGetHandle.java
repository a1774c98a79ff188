package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * A value chosen from a directory (of an assist dimension item, or of a template setting): the value of the first
 * line whose condition holds on the row, or null when none does.
 */
public class AsstLongDirectoryGetHandle extends AbstractGetValueHandle<Object> {

    private final Map<String, String> directory;
    private final String name;
    private final List<IGetValueMode<Boolean>> conditionModes = new ArrayList<>();
    private final List<IGetValueMode<Object>> valueModes = new ArrayList<>();
    private String info;

    public AsstLongDirectoryGetHandle(ISingleTaskContext taskContext, AbstractVchTplItemMap itemMap) {
        this(taskContext, itemMap.getDirectory(), itemMap.getVchTplAgrssName());
    }

    /**
     * A directory of conditions to value formulas, named for the build report.
     */
    protected AsstLongDirectoryGetHandle(ISingleTaskContext taskContext, Map<String, String> directory, String name) {
        super(taskContext);
        this.directory = directory;
        this.name = name;
        Compile();
    }

    @Override
    public void Compile() {
        for (Map.Entry<String, String> line : directory.entrySet()) {
            conditionModes.add(new ConditionMode(taskContext, line.getKey()));
            valueModes.add(new FormulaMode<>(taskContext, line.getValue()));
        }
        description = String.format(ResManager.loadKDString("按目录“%s”取值", "AsstLongDirectoryGetHandle_0", "fi-ai-mservice"),
                name);
    }

    public List<IGetValueMode<Boolean>> getConditionModes() {
        return conditionModes;
    }

    @Override
    public List<IVariableMode> getVars() {
        List<IVariableMode> vars = new ArrayList<>();
        conditionModes.forEach(m -> vars.addAll(m.getVars()));
        valueModes.forEach(m -> vars.addAll(m.getVars()));
        return vars;
    }

    @Override
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        for (int i = 0; i < conditionModes.size(); i++) {
            if (Boolean.TRUE.equals(conditionModes.get(i).GetValue(fldProperties, sourceRow, extRow))) {
                info = "\t | \t\t" + description + ": " + (i + 1) + "\n";
                return valueModes.get(i).GetValue(fldProperties, sourceRow, extRow);
            }
        }
        info = "\t | \t\t" + description + ": -\n";
        return null;
    }

    /**
     * Which line of the directory the last row took, for the build log.
     */
    public String getInfo() {
        return info;
    }
}
