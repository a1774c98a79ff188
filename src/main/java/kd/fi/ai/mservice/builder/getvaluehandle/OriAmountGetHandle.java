/*
 * Supplies a row's original-currency amount as a BigDecimal. A blank formula or the "@autoCal"
 * marker compiles to a zero constant and sets autoCal, which isAutoCal exposes. Any other formula
 * is evaluated per row.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * <pre>
 * 提供原币金额的取值
 * 任意类型
 * </pre>
 */
public class OriAmountGetHandle extends FormulaGetHandle<BigDecimal>{
	
	//证明所配置的字段为空，需要自行计算原币金额
	private boolean autoCal;
	
	public OriAmountGetHandle(ISingleTaskContext taskContext,String formula) {
		super(taskContext,formula,BigDecimal.ZERO);
	}

    public boolean isAutoCal() {
        return autoCal;
    }

    @Override
    public void Compile() {
        if(StringUtils.isBlank(formula)|| "@autoCal".equalsIgnoreCase(formula)){
            valueMode = new ConstMode<BigDecimal>(defValue);
            autoCal = true;
            description = ResManager.loadKDString("自动计算", "OriAmountGetHandle_0", "fi-ai-mservice", new Object[0]);
        }
        else{
            valueMode = new FormulaMode<BigDecimal>(taskContext, formula);
            description = String.format(ResManager.loadKDString("计算公式的值为：“%s”", "OriAmountGetHandle_1", "fi-ai-mservice",
                    new Object[0]), formula);
        }
    }

	@Override
	public BigDecimal GetVchFldValue(Map<String, DynamicProperty> fldProperties,DynamicObject sourceRow, DynamicObject extRow) {
		// Converts the raw result: null gives zero, a BigDecimal is returned as is, and other
		// values are parsed from their text, so "12.50" gives 12.50 and "abc" gives zero.
		Object o = super.GetVchFldValue(fldProperties, sourceRow, extRow);
		if(o == null)
			return BigDecimal.ZERO;
		if(o instanceof BigDecimal)
			return (BigDecimal) o;
		try{
			return new BigDecimal(o.toString());
		}
		catch(NumberFormatException er){
			return BigDecimal.ZERO;
		}
	}

}
