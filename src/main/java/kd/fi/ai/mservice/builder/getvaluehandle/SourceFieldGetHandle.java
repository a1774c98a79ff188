/*
 * Generic getter that reads one source bill field, or gives a constant in special cases. The
 * constructor stores the name and default and then runs Compile, which sets valueMode and
 * description. Both getVars and GetVchFldValue delegate to that mode, so any Compile override must
 * assign valueMode.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <pre>
 * 取源单属性值的取值器。
 * 
 *    取值方式
 *       未配置：取默认值
 *       newdate：取当前日期
 *       lastdate：取默认值
 *       其他：取源单据的字段
 * </pre>
 */
public class SourceFieldGetHandle<T> extends AbstractGetValueHandle<T> {
	
	protected String propName;
	protected T defValue;
	/**
	 * Stays null until Compile assigns it.
	 */
	protected IGetValueMode<T> valueMode = null;
	
	public SourceFieldGetHandle(ISingleTaskContext taskContext,String propName,T defValue) {
		super(taskContext);
		this.propName = propName;
		this.defValue = defValue;
		// Compile is overridable and runs here, before the subclass constructor body, so an
		// override sees propName and defValue but none of the subclass's own constructor
		// assignments.
		preCompile();
	}

    @Override
    public void Compile() {
    	//提供取值方式
		if(StringUtils.isBlank(propName)){
			valueMode = new ConstMode<>(defValue);
			description = ResManager.loadKDString("(无)", "SourceFieldGetHandle_0", "fi-ai-mservice", new Object[0]);
		}
		else if("newdate".equals(propName)){
			// The Date is created once at compile time, not per row.
			valueMode = new ConstMode<>(new Date());
			description = VchExpireDate.newDateAlias();
		}
		else if("lastdate".equals(propName)){
			// The last-date option gives the default value, not a computed date.
			valueMode = new ConstMode<>(defValue);
			description = VchExpireDate.lastDateAlias();
		}
		else{
			valueMode = new AutoMode<>(taskContext, propName);
			description = String.format(ResManager.loadKDString("源单字段值为：%s", "SourceFieldGetHandle_1", "fi-ai-mservice", new Object[0]), propName);
		}
    }

	public IGetValueMode<T> getValueMode() {
		return valueMode;
	}
	
	@Override
	public List<IVariableMode> getVars() {
		// Fails with a null valueMode if an override left it unset.
		return valueMode.getVars();
	}

	@Override
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties,DynamicObject sourceRow, DynamicObject extRow) {
		return valueMode.GetValue(fldProperties, sourceRow, extRow);
	}
	
	private void preCompile(){
		Compile();
	}

	public String getPropName() {
		return propName;
	}
}
