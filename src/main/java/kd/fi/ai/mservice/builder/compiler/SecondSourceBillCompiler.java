package kd.fi.ai.mservice.builder.compiler;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Compiles the template's related bill type, whose vouchers are built with the bill's: it must
 * exist.
 */
public class SecondSourceBillCompiler {

    private final ISingleTaskContext taskContext;

    public SecondSourceBillCompiler(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void Compolier() {
        EntityMetadataCache.getDataEntityType(taskContext.getTemplate().getRelationshipSourcebill());
    }
}
