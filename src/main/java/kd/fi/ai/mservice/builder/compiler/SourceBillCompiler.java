package kd.fi.ai.mservice.builder.compiler;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;

/**
 * Compiles the template's rules on the source bill as a whole: the key by which the bills of a
 * merging template go into one GL voucher (a formula; none puts them all in one).
 */
public class SourceBillCompiler {

    protected final ISingleTaskContext taskContext;
    private FormulaMode<Object> unionKeyGetHandle;

    public SourceBillCompiler(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void Compolier() {
        String unionKey = taskContext.getTemplate().getUnionKey();
        unionKeyGetHandle = new FormulaMode<>(taskContext, StringUtils.isBlank(unionKey) ? "''" : unionKey);
    }

    public FormulaMode<Object> getUnionKeyGetHandle() {
        return unionKeyGetHandle;
    }
}
