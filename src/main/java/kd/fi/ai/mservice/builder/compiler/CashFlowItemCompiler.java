package kd.fi.ai.mservice.builder.compiler;

import java.util.List;
import java.util.Map;

import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Compiles one dimension of the main cash flow table of a template item, as AcctItemCompiler does
 * for an accounting dimension.
 */
public class CashFlowItemCompiler extends AcctItemCompiler {

    public CashFlowItemCompiler(ISingleTaskContext taskContext, AbstractVchTplItemMap acctItemMap, List<VchTplAsstDimFactorSource> assSourceList,
            Map<String, Long> flexMappingItem) {
        super(taskContext, acctItemMap, assSourceList, flexMappingItem);
    }
}
