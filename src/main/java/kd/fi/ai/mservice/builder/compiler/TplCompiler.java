/*
 * Compiles a voucher template into the handles that later read a bill's values: first the header
 * handles (filter, voucher type, booked and business dates, creator, reference) together with the
 * source variables they need, then a compiler for each entry of each business group. Compolier
 * never throws a RuntimeException; it logs each failure and clears compileSuccess instead, so
 * callers must check isCompileSuccess after calling it. If the header fails part way, the handles
 * not yet built stay null and vars holds only what was gathered before the failure.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ConditionGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

/**
 * Compiles a template: its entries by group and by id, and the handles of the voucher header
 * (condition, voucher type, booked and business dates, creator, reference).
 */
public class TplCompiler {

    private final ISingleTaskContext taskContext;
    private final VCHTemplate vchTemplate;
    /**
     * False until Compolier runs; after that it is true only if the header and every entry
     * compiled.
     */
    private boolean compileSuccess;
    private final List<TplGroupCompiler> tplGroupCompilers = new ArrayList<>();
    private final Map<String, TplEntryCompiler> tplEntryCompilers = new LinkedHashMap<>();
    private ConditionGetHandle checkVchTemplateFilterHandle;
    private VchTypeGetHandle vchTypeGetHandle;
    private VchExpireDateGetHandle vchDateGetHandle;
    private VchExpireDateGetHandle bizDateGetHandle;
    private FormulaGetHandle<Long> vchCreatorGetHandle;
    private FormulaMode<Object> referenceGetHandle;
    /**
     * Compolier never fills this map; callers add to it through getExpandMap, and the
     * LinkedHashMap keeps their order of insertion.
     */
    private final Map<String, AbstractGetValueHandle<?>> expandMap = new LinkedHashMap<>();
    private final List<IVariableMode> vars = new ArrayList<>();

    public TplCompiler(ISingleTaskContext taskContext, VCHTemplate vchTemplate) {
        this.taskContext = taskContext;
        this.vchTemplate = vchTemplate;
    }

    /**
     * Compiles every entry; an entry that fails is logged and marked, and the template does not
     * compile.
     */
    public void Compolier() {
        // Set first; each catch below clears it, so a single failure anywhere leaves it false.
        compileSuccess = true;
        try {
            // A template with no filter set passes a null formula, with Boolean.TRUE as the
            // handle's default value.
            String filter = vchTemplate.getFilterSet() == null ? null : vchTemplate.getFilterSet().buildFullFormula(taskContext.getSrcEntityType());
            checkVchTemplateFilterHandle = new ConditionGetHandle(taskContext, filter, Boolean.TRUE);
            vchTypeGetHandle = new VchTypeGetHandle(taskContext, vchTemplate);
            // The end of the book's selected date range becomes the default of the booked date
            // handle; the business date handle gets null as its default.
            Date periodEnd = taskContext.getBookInfo().getSelectDateEnd();
            vchDateGetHandle = new VchExpireDateGetHandle(taskContext, vchTemplate.getVchDateSet2(), periodEnd);
            bizDateGetHandle = new VchExpireDateGetHandle(taskContext, vchTemplate.getBizDateSet(), null);
            // When the template gives no creator formula value, the handle's default is the id of
            // the current request's user.
            vchCreatorGetHandle = new FormulaGetHandle<>(taskContext, vchTemplate.getCreator(), Long.valueOf(RequestContext.get().getUserId()));
            // A blank reference becomes the formula "null" rather than an empty string, so the
            // FormulaMode always gets an expression to compile.
            referenceGetHandle = new FormulaMode<>(taskContext, StringUtils.isBlank(vchTemplate.getReference()) ? "null" : vchTemplate.getReference());
            // Only the five handles of type AbstractGetValueHandle go in this array;
            // referenceGetHandle is a FormulaMode, so its vars are added on their own just after.
            for (AbstractGetValueHandle<?> handle : new AbstractGetValueHandle<?>[]{checkVchTemplateFilterHandle, vchTypeGetHandle,
                    vchDateGetHandle, bizDateGetHandle, vchCreatorGetHandle}) {
                vars.addAll(handle.getVars());
            }
            vars.addAll(referenceGetHandle.getVars());
            // Any source field variable that does not resolve to a field stops the header compile,
            // naming its full property path; the catch below logs the error and clears
            // compileSuccess.
            for (IVariableMode var : vars) {
                if (var instanceof SourceBillFieldMode && ((SourceBillFieldMode) var).getSourceField() == null) {
                    throw new DapException(String.format("field %s does not exist", ((SourceBillFieldMode) var).getFullPropName()), null);
                }
            }
        } catch (RuntimeException e) {
            compileSuccess = false;
            taskContext.getBuildVchContext().getLogger().WriteErrorLog(e);
        }
        // Runs even when the header failed, so a single call logs the errors of every failing
        // entry, not only the first.
        for (VchTplBizGroup bizGroup : vchTemplate.getBizGroups()) {
            TplGroupCompiler groupCompiler = new TplGroupCompiler();
            tplGroupCompilers.add(groupCompiler);
            for (VchTplEntry entry : bizGroup.getVchEntrys()) {
                TplEntryCompiler entryCompiler = new TplEntryCompiler(taskContext, entry);
                // A failed entry compiler is still added to its group and to the id map, so
                // lookups by entry id find it whether or not it compiled.
                try {
                    entryCompiler.Compolier();
                } catch (RuntimeException e) {
                    compileSuccess = false;
                    taskContext.getBuildVchContext().getLogger().WriteErrorLog(e);
                }
                groupCompiler.getTplEntryCompilers().add(entryCompiler);
                // A second entry with the same id replaces the first in this map, while both stay
                // in their group's list.
                tplEntryCompilers.put(entry.getId(), entryCompiler);
            }
        }
    }

    public boolean isCompileSuccess() {
        return compileSuccess;
    }

    public VCHTemplate getVchTemplate() {
        return vchTemplate;
    }

    public List<TplGroupCompiler> getTplGroupCompilers() {
        return tplGroupCompilers;
    }

    /**
     * The compiled entries by template entry id.
     */
    public Map<String, TplEntryCompiler> getTplEntryCompilers() {
        return tplEntryCompilers;
    }

    /**
     * The source fields the header's handles read.
     */
    public List<IVariableMode> getVars() {
        return vars;
    }

    public ConditionGetHandle getCheckVchTemplateFilterHandle() {
        return checkVchTemplateFilterHandle;
    }

    public VchTypeGetHandle getVchTypeGetHandle() {
        return vchTypeGetHandle;
    }

    public VchExpireDateGetHandle getVchDateGetHandle() {
        return vchDateGetHandle;
    }

    public VchExpireDateGetHandle getBizDateGetHandle() {
        return bizDateGetHandle;
    }

    public FormulaGetHandle<Long> getVchCreatorGetHandle() {
        return vchCreatorGetHandle;
    }

    public FormulaMode<Object> getReferenceGetHandle() {
        return referenceGetHandle;
    }

    public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
        return expandMap;
    }
}
