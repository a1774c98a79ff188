package kd.fi.ai.mservice.builder.singletaskaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.OriAmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * Chooses the entities of the source bill whose rows build the entries of the template (the
 * bill, an entry or a sub-entry), and for each the bills to read and the fields to select: those
 * of its template entries, and those of the voucher header that lie on its rows. A business
 * dimension is read only from a field on the rows of the entry's entity; the task's flags say
 * which. When the bill type sums its entries, the fields of the amounts and quantities are summed
 * and the other fields group the rows.
 */
public class SelectSourceEntityAction extends AbstractSingleTaskAction {

    public SelectSourceEntityAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("选择凭证模板分录的主分录", "SelectSourceEntityAction_0", "fi-ai-mservice"));
        TplCompiler tplCompiler = taskResult.getTplCompiler();
        List<IVariableMode> headVars = new ArrayList<>(tplCompiler.getVars());
        headVars.addAll(taskResult.getSourceBillCompiler().getUnionKeyGetHandle().getVars());
        headVars.add(new SourceBillFieldMode(taskContext, DapBuildVoucherCommonUtil.getBillNoFormBill(taskContext.getSrcEntityType().getName())));
        Map<String, SelectedSourceEntity> entities = taskResult.getSelectedEntities();
        for (TplEntryCompiler entryCompiler : tplCompiler.getTplEntryCompilers().values()) {
            if (entryCompiler.isCompileError() || !entryCompiler.getVchTempEntry().getIsuse()) {
                continue;
            }
            EntityType entityType = entryCompiler.getSelectedSourceEntity();
            SelectedSourceEntity entity = entities.computeIfAbsent(entryCompiler.getSourceEntityKey(entryCompiler, tplCompiler.getVchTemplate()), k -> {
                SelectedSourceEntity e = new SelectedSourceEntity();
                e.setEntityType(entityType);
                e.getSrcBillIds().addAll(taskResult.getSrcBillIdsNeedBuild());
                addFields(e, headVars, false);
                return e;
            });
            List<IVariableMode> bizVars = entryCompiler.getBizAssistGetHandle().getVars();
            for (IVariableMode var : bizVars) {
                if (var instanceof SourceBillFieldMode) {
                    SourceBillFieldMode field = (SourceBillFieldMode) var;
                    EntityType fieldEntity = (EntityType) field.getSourceField().getParent();
                    taskContext.getIsNeedGetValueByBizasst().put(entityType.getName() + "-" + fieldEntity.getExtendName() + "-" + field.getFullPropName(),
                            onRowsOf(fieldEntity, entityType));
                }
            }
            List<IVariableMode> entryVars = new ArrayList<>(entryCompiler.getVars());
            entryVars.removeAll(bizVars);
            addFields(entity, entryVars, true);
            addFields(entity, bizVars, false);
            if (taskContext.getSourceBill().getConfig().isEntrysum() && entityType instanceof EntryType) {
                for (OriAmountGetHandle amount : new OriAmountGetHandle[]{entryCompiler.getOriAmountGetHandle(), entryCompiler.getAmountGetHandle(),
                        entryCompiler.getQtyGetHandle()}) {
                    amount.getVars().forEach(var -> entity.getSumFields().put(var.getVar(), (SourceBillFieldMode) var));
                }
            }
        }
        for (SelectedSourceEntity entity : entities.values()) {
            entity.getSelectedFields().forEach((var, field) -> {
                if (!entity.getSumFields().containsKey(var)) {
                    entity.getGroupFields().put(var, field);
                }
            });
            buildSelectString(entity);
        }
    }

    /**
     * Adds the source fields; unless all are to be added, only those on the entity's rows.
     */
    private void addFields(SelectedSourceEntity entity, List<IVariableMode> vars, boolean all) {
        for (IVariableMode var : vars) {
            if (var instanceof SourceBillFieldMode) {
                SourceBillFieldMode field = (SourceBillFieldMode) var;
                if (all || onRowsOf((EntityType) field.getSourceField().getParent(), entity.getEntityType())) {
                    entity.getSelectedFields().putIfAbsent(var.getVar(), field);
                }
            }
        }
    }

    /**
     * Whether the fields of an entity are on the rows of another: it is that entity or holds it.
     */
    private static boolean onRowsOf(EntityType fieldEntity, EntityType rowsEntity) {
        for (IDataEntityType type = rowsEntity; type != null; type = type.getParent()) {
            if (type == fieldEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the bill's key under its name, the key of the entity's rows and every field under an
     * alias f0, f1, ...
     */
    private void buildSelectString(SelectedSourceEntity entity) {
        List<String> selects = new ArrayList<>();
        String pkPropName = taskContext.getSrcEntityType().getPrimaryKey().getName();
        entity.getFldAlias().put(pkPropName, pkPropName);
        selects.add(pkPropName);
        String entryPKPropName = entity.getEntryPKPropName();
        if (!entity.getFldAlias().containsKey(entryPKPropName)) {
            String alias = "f" + entity.getFldAlias().size();
            entity.getFldAlias().put(entryPKPropName, alias);
            String parent = entity.getEntityType() instanceof SubEntryType ? entity.getEntityType().getParent().getName() + "." : "";
            selects.add(parent + entryPKPropName + " " + alias);
        }
        for (SourceBillFieldMode field : entity.getSelectedFields().values()) {
            if (!entity.getFldAlias().containsKey(field.getVar())) {
                String alias = "f" + entity.getFldAlias().size();
                entity.getFldAlias().put(field.getVar(), alias);
                selects.add(field.getFullPropName() + " " + alias);
            }
        }
        entity.setSelectString(String.join(",", selects));
    }
}
