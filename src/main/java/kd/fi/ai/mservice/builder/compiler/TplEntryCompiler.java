/*
 * Turns one template entry into get-value handles for the voucher entry fields and works out which
 * source entity supplies the rows. Compolier builds every handle from the entry's settings and
 * pools the source fields each handle reads into vars. It then folds the parents of those fields
 * through BuildHelper.ComparerEntity into selectedSourceEntity. Only after that choice can the
 * business-assist handle be told its amount entity, so its fields join vars last. Handle getters
 * return null, and setBookDate throws, until Compolier has run; a failed Compolier sets
 * compileError.
 */
package kd.fi.ai.mservice.builder.compiler;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.plugin.events.PlugCustEntity;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AcctGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.BizAssistGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.ComAssistHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MainAsstGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.MeasureUnitGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriAmountGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.OriCurrencyGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

/**
 * Compiles one entry of a template into the handles that get each field of its voucher entries
 * from a source row, and finds the entity of the source bill whose rows build them: the deepest
 * entity of the fields the handles read.
 */
public class TplEntryCompiler {

    private final ISingleTaskContext taskContext;
    private final VchTplEntry vchTempEntry;
    /**
     * Set only in the catch block of Compolier, just before the wrapped exception is thrown; it is
     * false before Compolier runs and after it succeeds.
     */
    private boolean compileError;
    /**
     * Null until Compolier runs; afterwards it holds the entity chosen from the source fields
     * read, or the task's source entity type when no such field is read.
     */
    private EntityType selectedSourceEntity;
    private PlugCustEntity selectedCustEntity;
    private AcctGetHandle acctGetHandle;
    private AccountDirectoryGetHandle accountGetHandle;
    private DCDirectoryGetHandle dcGetHandle;
    private OriCurrencyGetHandle currencyGetHandle;
    /**
     * Rate, original amount, local amount and quantity all use OriAmountGetHandle; they differ
     * only in which setting of the entry each one is built with.
     */
    private OriAmountGetHandle rateGetHandle;
    private OriAmountGetHandle oriAmountGetHandle;
    private OriAmountGetHandle amountGetHandle;
    private OriAmountGetHandle qtyGetHandle;
    private MeasureUnitGetHandle unitGetHandle;
    private VchExpireDateGetHandle expireGetHandle;
    private CheckEntryFilterHandle checkFilterHandle;
    private AsstGetHandle asstGetHandle;
    private BizAssistGetHandle bizAssistGetHandle;
    private MainAsstGetHandle mainAsstGetHandle;
    private ComAssistHandle comAssistHandle;
    /**
     * Cash-flow item and supplementary cash-flow item handles are built by idHandle, so their
     * value is converted to Long.
     */
    private FormulaGetHandle<Long> cashflowGetHandle;
    private FormulaGetHandle<Long> suppcfitemGetHandle;
    /**
     * Explanation and business number are FormulaMode values rather than handles, so Compolier
     * adds their vars outside the handle loop.
     */
    private FormulaMode<Object> expanationGetHandle;
    private FormulaMode<Object> businessNumGetHandle;
    /**
     * Returned as is by getExpandMap, so every caller shares this one map; as a LinkedHashMap it
     * iterates in the order keys were first put.
     */
    private final Map<String, AbstractGetValueHandle<?>> expandMap = new LinkedHashMap<>();
    /**
     * Filled by Compolier in a fixed order: the looped handles' fields, then explanation and
     * business number, then the business-assist handle's fields. A field reported by two handles
     * is added once for each of them.
     */
    private final List<IVariableMode> vars = new ArrayList<>();

    /**
     * Only stores its arguments; no handle exists until Compolier is called.
     */
    public TplEntryCompiler(ISingleTaskContext taskContext, VchTplEntry vchTempEntry) {
        this.taskContext = taskContext;
        this.vchTempEntry = vchTempEntry;
    }

    /**
     * Fails with a DapException naming the entry when a formula does not parse or names a field
     * the source bill does not have.
     */
    public void Compolier() {
        try {
            acctGetHandle = new AcctGetHandle(taskContext, vchTempEntry.getAccounts());
            accountGetHandle = new AccountDirectoryGetHandle(taskContext, vchTempEntry);
            dcGetHandle = new DCDirectoryGetHandle(taskContext, vchTempEntry);
            currencyGetHandle = new OriCurrencyGetHandle(taskContext, vchTempEntry.getCurrency());
            rateGetHandle = new OriAmountGetHandle(taskContext, vchTempEntry.getRateSet());
            oriAmountGetHandle = new OriAmountGetHandle(taskContext, vchTempEntry.getOriAmountSet());
            amountGetHandle = new OriAmountGetHandle(taskContext, vchTempEntry.getLocalAmountSet());
            qtyGetHandle = new OriAmountGetHandle(taskContext, vchTempEntry.getQtySet());
            // The measure unit is the only optional setting: without one this handle stays null,
            // and the null check in the loop below skips it.
            unitGetHandle = vchTempEntry.getMeasureUnit() == null ? null : new MeasureUnitGetHandle(taskContext, vchTempEntry.getMeasureUnit());
            expireGetHandle = new VchExpireDateGetHandle(taskContext, vchTempEntry.getExpireDate(), null);
            checkFilterHandle = new CheckEntryFilterHandle(taskContext, vchTempEntry.getEntryFilter());
            asstGetHandle = new AsstGetHandle(taskContext, vchTempEntry.getAsst());
            bizAssistGetHandle = new BizAssistGetHandle(taskContext, vchTempEntry.getBizAssists());
            mainAsstGetHandle = new MainAsstGetHandle(taskContext, vchTempEntry.getMainAsst());
            comAssistHandle = new ComAssistHandle(taskContext, vchTempEntry.getComAssists());
            cashflowGetHandle = idHandle(vchTempEntry.getCashflowItem());
            suppcfitemGetHandle = idHandle(vchTempEntry.getSupCashflowItem());
            expanationGetHandle = textMode(vchTempEntry.getExplanation());
            businessNumGetHandle = textMode(vchTempEntry.getBusinessNum());
            // bizAssistGetHandle is left out of this array because its amount entity depends on
            // the source entity chosen below.
            for (AbstractGetValueHandle<?> handle : new AbstractGetValueHandle<?>[]{acctGetHandle, accountGetHandle, dcGetHandle,
                    currencyGetHandle, rateGetHandle, oriAmountGetHandle, amountGetHandle, qtyGetHandle, unitGetHandle, expireGetHandle,
                    checkFilterHandle, asstGetHandle, mainAsstGetHandle, comAssistHandle, cashflowGetHandle, suppcfitemGetHandle}) {
                if (handle != null) {
                    vars.addAll(handle.getVars());
                }
            }
            vars.addAll(expanationGetHandle.getVars());
            vars.addAll(businessNumGetHandle.getVars());
            // Only fields of the source bill steer the entity choice; other kinds of variable are
            // collected in vars but ignored here.
            for (IVariableMode var : vars) {
                if (var instanceof SourceBillFieldMode) {
                    SourceBillFieldMode field = (SourceBillFieldMode) var;
                    // A field with no matching property fails the whole entry, e.g. a full name
                    // a.b gives "field a.b does not exist".
                    if (field.getSourceField() == null) {
                        throw new DapException(String.format("field %s does not exist", field.getFullPropName()), null);
                    }
                    // The running choice starts as null and is compared with each field's owning
                    // entity in turn. If a field's parent is not an EntityType, the cast throws
                    // ClassCastException, which the catch below wraps.
                    selectedSourceEntity = BuildHelper.ComparerEntity(selectedSourceEntity, (EntityType) field.getSourceField().getParent());
                }
            }
            // No source-bill field was read, so rows come from the task's own source entity.
            if (selectedSourceEntity == null) {
                selectedSourceEntity = taskContext.getSrcEntityType();
            }
            // Needs the entity name, so this call must follow the choice above; its fields are
            // appended afterwards and never affect that choice.
            bizAssistGetHandle.setAmountEntity(selectedSourceEntity.getName());
            vars.addAll(bizAssistGetHandle.getVars());
        } catch (RuntimeException e) {
            // Set before the rethrow so that a caller which catches the exception can still see
            // the failure through isCompileError.
            compileError = true;
            throw new DapException(String.format("entry %s: %s", vchTempEntry.getSeq(), e.getMessage()), e);
        }
    }

    /**
     * The id of a base data given by a formula, 0 when none.
     */
    private FormulaGetHandle<Long> idHandle(String formula) {
        // An anonymous FormulaGetHandle whose GetVchFldValue converts the formula's raw value to
        // Long through ObjectConverterFactory.getLong. 0L is passed both to the handle and as the
        // default of the conversion.
        return new FormulaGetHandle<Long>(taskContext, formula, 0L) {
            @Override
            public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
                return ObjectConverterFactory.getLong(((IGetValueMode<?>) valueMode).GetValue(fldProperties, sourceRow, extRow), 0L);
            }
        };
    }

    /**
     * A text given by a formula; no formula gives null.
     */
    private FormulaMode<Object> textMode(String formula) {
        // A blank formula is replaced by the formula text "null", so the mode is always built from
        // some formula.
        return new FormulaMode<>(taskContext, StringUtils.isBlank(formula) ? "null" : formula);
    }

    public boolean isCompileError() {
        return compileError;
    }

    public VchTplEntry getVchTempEntry() {
        return vchTempEntry;
    }

    public EntityType getSelectedSourceEntity() {
        return selectedSourceEntity;
    }

    public PlugCustEntity getSelectedCustEntity() {
        return selectedCustEntity;
    }

    /**
     * The key of the entry's selected source entity among the task's.
     */
    public String getSourceEntityKey(TplEntryCompiler tplEntryCompiler, VCHTemplate template) {
        // Works on the passed compiler, not on this one. That compiler must have finished
        // Compolier, otherwise its entity is null and this line throws NullPointerException.
        return tplEntryCompiler.getSelectedSourceEntity().getName();
    }

    /**
     * The bill type the entry's rows come from; blank for the template's own.
     */
    public String getBillName() {
        return vchTempEntry.getBelongSource();
    }

    /**
     * Every source field the entry's handles read.
     */
    public List<IVariableMode> getVars() {
        // Returns the live list, not a copy: a change made by one caller is seen by every later
        // reader. The list stays empty until Compolier runs.
        return vars;
    }

    public AcctGetHandle getAcctGetHandle() {
        return acctGetHandle;
    }

    public AccountDirectoryGetHandle getAccountGetHandle() {
        return accountGetHandle;
    }

    public DCDirectoryGetHandle getDcGetHandle() {
        return dcGetHandle;
    }

    public OriCurrencyGetHandle getCurrencyGetHandle() {
        return currencyGetHandle;
    }

    public OriAmountGetHandle getRateGetHandle() {
        return rateGetHandle;
    }

    public OriAmountGetHandle getOriAmountGetHandle() {
        return oriAmountGetHandle;
    }

    public OriAmountGetHandle getAmountGetHandle() {
        return amountGetHandle;
    }

    public OriAmountGetHandle getQtyGetHandle() {
        return qtyGetHandle;
    }

    /**
     * Null when the entry sets no measure unit.
     */
    public MeasureUnitGetHandle getUnitGetHandle() {
        return unitGetHandle;
    }

    public VchExpireDateGetHandle getExpireGetHandle() {
        return expireGetHandle;
    }

    public CheckEntryFilterHandle getCheckFilterHandle() {
        return checkFilterHandle;
    }

    public AsstGetHandle getAsstGetHandle() {
        return asstGetHandle;
    }

    public BizAssistGetHandle getBizAssistGetHandle() {
        return bizAssistGetHandle;
    }

    public MainAsstGetHandle getMainAsstGetHandle() {
        return mainAsstGetHandle;
    }

    public ComAssistHandle getComAssistHandle() {
        return comAssistHandle;
    }

    public FormulaGetHandle<Long> getCashflowGetHandle() {
        return cashflowGetHandle;
    }

    public FormulaGetHandle<Long> getSuppcfitemGetHandle() {
        return suppcfitemGetHandle;
    }

    public FormulaMode<Object> getExpanationGetHandle() {
        return expanationGetHandle;
    }

    public FormulaMode<Object> getBusinessNumGetHandle() {
        return businessNumGetHandle;
    }

    public Map<String, AbstractGetValueHandle<?>> getExpandMap() {
        return expandMap;
    }

    /**
     * The entry's booked date for the dimension handles that look values up by date.
     */
    public void setBookDate(Date bookDate) {
        // Both handles exist only after Compolier; if this method is called before it, this line
        // throws NullPointerException.
        asstGetHandle.SetFlexMappingData(bookDate);
        mainAsstGetHandle.setBookDate(bookDate);
    }
}
