/*
 * Supplies a row's original currency id, defaulting to the book's currency. A blank name,
 * "@autoCal" and "@bookCurrencyID" all compile to that default as a constant, each with its own
 * description. Any other name is read from the source bill per row, and a null result becomes 0.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.AutoMode;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * <pre>
 * 提供原币币别的取值方式
 *    固定值
 *    自动：以凭证模板上取值的字段入口
 * </pre>
 */
public class OriCurrencyGetHandle extends SourceFieldGetHandle<Long>{
	
	public OriCurrencyGetHandle(ISingleTaskContext taskContext,String propName) {
		// The default is the book currency id, so the three constant branches return it.
		super(taskContext,propName,taskContext.getBookInfo().getCyId());
	}
	
	@Override
    public void Compile(){
    	// No field configured, so the book currency is used.
    	if(StringUtils.isBlank(propName)){
    		valueMode = new ConstMode<Long>(defValue);
    		description = String.format(ResManager.loadKDString("币种未配置，默认取账簿本位币：“%s”", "OriCurrencyGetHandle_0", "fi-ai-mservice", new Object[0]), Long.toString(defValue));
    	}
        //当币别字段为自动计算时
        else if("@autoCal".equalsIgnoreCase(propName)){
        	valueMode = new ConstMode<Long>(defValue);
            description = String.format(ResManager.loadKDString("配置为自动计算，实际取账簿本位币：%s", "OriCurrencyGetHandle_1", "fi-ai-mservice", new Object[0]), Long.toString(defValue));
        }
        //当币别字段为账簿本位币时，币别取值方式为账簿本位币。
        else if("@bookCurrencyID".equalsIgnoreCase(propName)){
        	valueMode = new ConstMode<Long>(defValue);
            description = String.format(ResManager.loadKDString("币种配置为账簿本位币币种：%s", "OriCurrencyGetHandle_2", "fi-ai-mservice", new Object[0]), Long.toString(defValue));
        }
    	else{
			// Any other name is treated as a source field and read per row.
			valueMode = new AutoMode<Long>(taskContext, propName);
			description = String.format(ResManager.loadKDString("币种配置为来源单据字段值：%s", "OriCurrencyGetHandle_3", "fi-ai-mservice", new Object[0]), propName);
		}
    }
    
    @Override
    public List<IVariableMode> getVars() {
        return super.getVars();
    }
	
	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties,DynamicObject sourceRow, DynamicObject extRow) {
		Long data = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		// Only the source-field branch can yield null here; it is mapped to 0 rather than to the
		// book currency.
		if(data == null)
			data = 0L;
		return data;
	}
}
