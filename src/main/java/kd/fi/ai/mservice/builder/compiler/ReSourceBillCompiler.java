package kd.fi.ai.mservice.builder.compiler;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.ai.builder.ISingleTaskContext;

/**
 * Compiles the template's related bill types, whose vouchers are built with the bill's: each must
 * exist.
 */
public class ReSourceBillCompiler {

    private final ISingleTaskContext taskContext;

    public ReSourceBillCompiler(ISingleTaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void Compolier() {
        taskContext.getTemplate().getRelationshipSourcebillcol().forEach(EntityMetadataCache::getDataEntityType);
    }
}
