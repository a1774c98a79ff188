package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The value of a dimension mapping factor, given by the factor's value expression.
 */
public class AsstGetFromMappingExpHandel extends FormulaGetHandle<Object> {

    public AsstGetFromMappingExpHandel(ISingleTaskContext taskContext, VchTplAsstDimFactorSource source) {
        super(taskContext, source.getExpression(), null);
    }
}
