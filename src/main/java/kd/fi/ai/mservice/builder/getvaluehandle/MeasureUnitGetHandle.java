/*
 * Supplies a voucher row's measure unit id, either a fixed id or a formula over a source field,
 * returning 0 when nothing is found. After the parent constructor returns, measureUnitCompile
 * replaces valueMode and description only for the source types fix and bill; any other type keeps
 * what the parent set up from the source field.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchTplMeasureUnit;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 提供计量单位的取值
 * <pre>固定值或源单属性值</pre>
 *
 */ 
public class MeasureUnitGetHandle extends FormulaGetHandle<Long>{
	
	private VchTplMeasureUnit measureUnitConfig;
	
	public MeasureUnitGetHandle(ISingleTaskContext taskContext,VchTplMeasureUnit measureUnitConfig) {
		// The source field becomes the parent's formula, with 0L as its default.
		super(taskContext,measureUnitConfig.getSourcefield(),0L);
		this.measureUnitConfig = measureUnitConfig;
		preMeasureUnitCompile();
	}
	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}
	
	public void measureUnitCompile(){
		if("fix".equalsIgnoreCase(measureUnitConfig.getSourcetype())){
			// For a fixed source type, the configured constant id is returned for every row.
			valueMode = new ConstMode<>(measureUnitConfig.getConstid());
			description = ResManager.loadKDString("计量单位取值方式为固定值", "MeasureUnitGetHandle_1", "fi-ai-mservice", new Object[0]);
		}
		else if("bill".equalsIgnoreCase(measureUnitConfig.getSourcetype())
				&& StringUtils.isNotBlank(measureUnitConfig.getSourcefield())){
			valueMode = new FormulaMode<Long>(taskContext, measureUnitConfig.getSourcefield());
			description = String.format(ResManager.loadKDString("计量单位取到的源单属性值为：“%s”", "MeasureUnitGetHandle_0", "fi-ai-mservice",
					new Object[0]), measureUnitConfig.getDescription());
		}
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties,
			DynamicObject sourceRow, DynamicObject extRow) {
		Long measureUnitId = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		// A null result becomes 0, so callers never see null.
		if(measureUnitId == null){
			measureUnitId = 0L;
		}
		return measureUnitId;
	}
	
	private void preMeasureUnitCompile() {
		measureUnitCompile();
	}
}
