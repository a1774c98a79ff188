package kd.fi.ai.mservice.builder.getvaluehandle;

import kd.fi.ai.VchTplAcctFactorMap;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * The value of an account mapping factor, given by the factor's value expression.
 */
public class AccGetFromMappingExpHandel extends FormulaGetHandle<Object> {

    public AccGetFromMappingExpHandel(ISingleTaskContext taskContext, VchTplAcctFactorMap factorMap) {
        super(taskContext, factorMap.getExpression(), null);
    }
}
