/*
 * Builds the functions used by each compiled voucher template entry for one source bill. DoAction
 * walks the entry compilers in order and calls findBatchFunction for each one. That method gathers
 * the source rows from the main bill or from the linked secondary bills, and pairs them with
 * extension rows when the entry has an extension entity. matchBatchFunction then hands every row
 * to each value handle of the entry and the template. The two mutable fields record which value
 * item is being matched, so that an exception caught in DoAction can name the item that failed.
 * Localized texts are loaded once per language into a shared static cache before any of them are
 * read.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedCustEntity;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.compiler.TplGroupCompiler;
import kd.fi.ai.mservice.builder.getvaluehandle.AbstractGetValueHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccGetFromMappingExpHandel;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AccountGetFromMapHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstLongDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.AsstMapDataGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.CheckEntryFilterHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.DCDirectoryGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.FormulaGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchExpireDateGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchFlexMappingGetHandle;
import kd.fi.ai.mservice.builder.getvaluehandle.VchTypeGetHandle;
import kd.fi.ai.mservice.builder.getvaluemode.ConditionMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.v2.fah.constant.FahEntityPageConstant;

/**
 * 获取分录函数
 */
public class GetEntryFunction extends AbstractSingleBillAction {

    private static final Log log = LogFactory.getLog(GetEntryFunction.class);

    public GetEntryFunction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Label of the value item currently being matched. matchBatchFunction sets it before each
     * group of handles, and DoAction's exception handler reads it to name the item whose function
     * failed.
     */
    private String curMatchFuncCol = "";

    /**
     * True while the entry's own items are being matched and false once matching reaches the
     * template-level items. DoAction uses it to pick between the message that includes the entry
     * sequence (GetEntryFunction_6) and the one without it (GetEntryFunction_7).
     */
    private boolean isEntryMatchError = true;

    /**
     * Runs the base action, makes sure the language texts are cached, then processes the entry
     * compilers in order. Entries that failed to compile are skipped. The loop ends early when
     * findBatchFunction returns false. The first exception from any entry is reported, and the
     * whole action stops without touching the remaining entries.
     */
    @Override
    protected void DoAction() {
        super.DoAction();
        // 优化：该方法执行下述所有for中方法之前提前批量加载国际化资源
        batchLoadMultiLangText();
        // Every KD_MULTI_LANG_CACHE.get(language).get(key) chain in this class relies on the call
        // just above having stored a map for this language.
        String language = ResManager.getLanguage();
        this.WriteInfoLog(FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_0"));
        TplGroupCompiler tplGroupCompiler = billResult.getTplGroupCompiler();
        for (TplEntryCompiler tplEntryCompiler : tplGroupCompiler.getTplEntryCompilers()) {
            // Compile errors were already handled when the entry compiler was built, so such
            // entries contribute no functions here.
            if (tplEntryCompiler.isCompileError())
                continue;
            boolean continueGenerate;
            try {
                continueGenerate = findBatchFunction(tplEntryCompiler);
            } catch (Exception e) {
                // The flag tells whether the failure happened in an entry-level item or in a
                // template-level item. Only entry-level messages carry the entry's sequence
                // number.
                if (isEntryMatchError) {
                    this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error,  String.format(FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_6"), tplEntryCompiler.getVchTempEntry().getSeq() , curMatchFuncCol, e.getMessage()));
                } else {
                    this.WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, String.format(FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_7"), curMatchFuncCol, e.getMessage()));
                }
                log.error(e);
                // The task result is flagged to skip the next action, and the method returns, so
                // no further entries are matched after a failure.
                this.taskResult.setSkipNextAction(true);
                return;
            }
            // findBatchFunction returns false only when an entry has no selected source entity. In
            // that case this entry and all entries after it are left unprocessed.
            if (!continueGenerate)
                break;
        }
    }

    /**
     * 查询并处理函数
     */
    private boolean findBatchFunction(TplEntryCompiler tplEntryCompiler) {
        // Returns false only when no source entity is selected, which stops DoAction's loop.
        // Disabled entries, entries without rows and fully matched entries all return true, so the
        // loop moves on to the next entry.
        if (tplEntryCompiler.getSelectedSourceEntity() == null)
            return false;
        // 没有启用的分录就不进行后续处理了
        if (!tplEntryCompiler.getVchTempEntry().getIsuse())
            return true;

        // 获取分录源单的记录
        String entityName = tplEntryCompiler.getSourceEntityKey(tplEntryCompiler,
                taskResult.getTplCompiler().getVchTemplate());
        SelectedSourceEntity selectedEntity = this.billResult.getTaskResult()
                .getSelectedEntities().get(entityName);
        // Stays null when the entry has no extension entity. Otherwise it is looked up among the
        // selected entity's extension entities by the entry's extension entity key.
        SelectedCustEntity custEntity = null;
        if (tplEntryCompiler.getSelectedCustEntity() != null) {
            custEntity = selectedEntity.getSelectedCustEntities()
                    .get(tplEntryCompiler.getSelectedCustEntity().getEntityKey());
        }

        // Main-bill rows are used when any of these holds: the entry's entity is the template's
        // source bill, its belongSource or belongSources names that bill, or both of those are
        // blank. For example, an entry with blank belongSource and blank belongSources reads the
        // main bill's rows even when its entity key differs. In every other case the rows of each
        // linked secondary bill are concatenated.
        List<DynamicObject> sourceRows = new ArrayList<>();
        // 主分录或者与主单据相关的分录，直接获取主单据数据
        if (taskContext.getTemplate().getSourceBill().equals(entityName)
                || (!StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSource())
                && taskContext.getTemplate().getSourceBill().equals(tplEntryCompiler.getVchTempEntry().getBelongSource()))
                || (!StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSources())
                && taskContext.getTemplate().getSourceBill().equals(tplEntryCompiler.getVchTempEntry().getBelongSources()))
                || (StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSource()) && StringUtils.isBlank(tplEntryCompiler.getVchTempEntry().getBelongSources()))) {
            // This map lookup can return null, which replaces the empty list. That is why the row
            // count and the empty check below both test for null.
            sourceRows = selectedEntity.getSourceRows().get(this.billContext.getSrcBillId());
        } else {
            // 主分录与次要单据不相关的分录，非主分录且与次要单据相关的分录，需要获取相关次要单据信息
            List<Long> ids = this.taskResult.getSecondBillId().get(this.billContext.getSrcBillId());
            // If the current bill has no linked secondary ids, the list stays empty and the entry
            // is logged as skipped.
            if (ids != null && ids.size() > 0)
                for (Long id : ids) {
                    // Secondary ids that have no rows for this entity are skipped. The rows of the
                    // remaining ids are appended in id order.
                    if (selectedEntity.getSourceRows().get(id) != null)
                        sourceRows.addAll(selectedEntity.getSourceRows().get(id));
                }
        }

        // 输出当前分录的取数信息
        String language = ResManager.getLanguage();
        String logMessage = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_1");
        // The four placeholders are filled in this order: the entry type name or the "uncertain"
        // text, the entity display name, the row count, and the extension caption or the "none"
        // text. MessageFormat applies number grouping to the count, so 1500 rows would normally
        // appear as "1,500".
        logMessage = MessageFormat.format(logMessage,new Object[] { (tplEntryCompiler
                .getVchTempEntry().getVchEntryTypeName() == null) ? FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_2")
                : tplEntryCompiler.getVchTempEntry().getVchEntryTypeName().toString(),selectedEntity
                .getEntityType().getDisplayName().toString(),(sourceRows != null) ? sourceRows.size() : 0, (custEntity == null) ?  FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_3"): custEntity
                .getCustEntity().getEntityCaption() });
        this.WriteInfoLog(logMessage);

        // An entry with no rows is not an error. It only writes a log line, and processing
        // continues with the next entry.
        if (sourceRows == null || sourceRows.size() == 0) {
            logMessage = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_4");
            this.WriteInfoLog(logMessage);
            return true;
        }

        // 获取所有属性定义，供getproperty使用
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        // The properties are copied into a new map, so adding the extension properties later does
        // not change the selected entity's own map. When both define the same field name, the
        // extension property wins because it is put last.
        fldProperties.putAll(selectedEntity.getFldProperties());

        // Without an extension entity, each source row is matched exactly once, with a null
        // extension row.
        if (custEntity == null) {
            for (DynamicObject sourceRow : sourceRows)
                matchBatchFunction(tplEntryCompiler, fldProperties, sourceRow, null);
        } else {
            fldProperties.putAll(custEntity.getFldProperties());
            for (DynamicObject sourceRow : sourceRows) {
                // Source rows are linked to extension rows by the entry primary key, read as a
                // String. Each source row is matched once per extension row, so a source row with
                // no or an empty extension list is not matched at all.
                String entryId = (String)selectedEntity.getEntryPKProperty().getValueFast(sourceRow);
                List<DynamicObject> extRows = custEntity.getSourceRows().get(entryId);
                if (extRows == null) {
                    continue;
                }
                for (DynamicObject extRow : extRows) {
                    matchBatchFunction(tplEntryCompiler, fldProperties, sourceRow, extRow);
                }
            }
        }
        logMessage = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_5");
        this.WriteInfoLog(logMessage);

        return true;
    }

    /**
     * 批量匹配分录及模板各取值项中的函数
     */
    private void matchBatchFunction(TplEntryCompiler tplEntryCompiler, Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        // Entry-level items are matched first, then template-level items, all against the same
        // field properties and source row. The label is updated before each group, so when an
        // exception propagates up to DoAction the label names the group that threw it. The
        // template-level handles are matched again for every row of every entry.
        String language = ResManager.getLanguage();
        // The flag is reset for every row, because each earlier row finished with it set to false.
        isEntryMatchError = true;
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_8");

        // 获取会计科目 （直接取值、公式）
        @SuppressWarnings("rawtypes")
        AbstractGetValueHandle getHandler = tplEntryCompiler.getAcctGetHandle()
                .getHandler();
        // Only formula, mapping and flexible-mapping account handlers have functions to match. Any
        // other handler type is passed over.
        if (getHandler instanceof FormulaGetHandle) {
            FormulaGetHandle fh = (FormulaGetHandle) getHandler;
            fh.matchFunction(fldProperties, sourceRow);
        } else if (getHandler instanceof AccountGetFromMapHandle) {
            AccountGetFromMapHandle amh = (AccountGetFromMapHandle) getHandler;
            // A mapping handler holds one expression handle per mapping rule, and each rule's
            // expression is matched on its own.
            List<AccGetFromMappingExpHandel> amlist = amh.getAccGetFromMappingExpHandel();
            for (AccGetFromMappingExpHandel a : amlist)
                a.matchFunction(fldProperties, sourceRow);
        } else if (getHandler instanceof VchFlexMappingGetHandle) {
            VchFlexMappingGetHandle vfh = (VchFlexMappingGetHandle) getHandler;
            vfh.matchFunction(fldProperties, sourceRow);
        }

        // The account directory conditions are matched under the account label. Only ConditionMode
        // entries are matched, and the cast to FormulaMode depends on ConditionMode being a
        // FormulaMode.
        AccountDirectoryGetHandle adh = tplEntryCompiler.getAccountGetHandle();
        List<IGetValueMode<Boolean>> adModes = adh.getConditionModes();
        for (IGetValueMode<Boolean> gm : adModes) {
            if (gm instanceof ConditionMode) {
                FormulaMode<Boolean> fm = (FormulaMode<Boolean>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 借贷方向
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_9");
        // The debit and credit direction conditions follow the same rule: only ConditionMode
        // entries are matched.
        DCDirectoryGetHandle dch = tplEntryCompiler.getDcGetHandle();
        List<IGetValueMode<Boolean>> dcModes = dch.getConditionModes();
        for (IGetValueMode<Boolean> gm : dcModes) {
            if (gm instanceof ConditionMode) {
                FormulaMode<Boolean> fm = (FormulaMode<Boolean>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 到期日
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_10");
        VchExpireDateGetHandle epdh = tplEntryCompiler.getExpireGetHandle();
        // These modes are typed as Object and cast to the raw interface. A ConditionMode is
        // checked first, and any other FormulaMode second. Both branches make the same call, so
        // every formula-based mode is matched and all other modes are skipped.
        List<Object> epdModes = epdh.getConditionModes();
        for (Object getValMode : epdModes) {
            @SuppressWarnings("rawtypes")
            IGetValueMode gm = (IGetValueMode) getValMode;
            if (gm instanceof ConditionMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            } else if (gm instanceof FormulaMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 分录筛选条件，取值异常直接抛到上层
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_11");
        CheckEntryFilterHandle ceh = tplEntryCompiler.getCheckFilterHandle();
        // This call is not wrapped in a try block, so a function error in the entry filter is
        // reported through DoAction like any other error.
        ceh.matchFunction(fldProperties, sourceRow);

        // 核算维度
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_12");
        // Each accounting dimension is matched according to its handler type: a formula, a mapped
        // value, or the condition modes of a long directory. Dimensions with any other handler
        // type have nothing to match.
        tplEntryCompiler.getAsstGetHandle().getAcctItemCompilers().values().forEach(e -> {
            if (e.getGetItemHandle() instanceof FormulaGetHandle) {
                FormulaGetHandle fh = (FormulaGetHandle) e.getGetItemHandle();
                fh.matchFunction(fldProperties, sourceRow);
            } else if (e.getGetItemHandle() instanceof AsstMapDataGetHandle) {
                AsstMapDataGetHandle amh = (AsstMapDataGetHandle) e.getGetItemHandle();
                amh.matchFunction(fldProperties, sourceRow);
            } else if (e.getGetItemHandle() instanceof AsstLongDirectoryGetHandle) {
                AsstLongDirectoryGetHandle alh = (AsstLongDirectoryGetHandle) e.getGetItemHandle();
                List<IGetValueMode<Boolean>> modes = alh.getConditionModes();
                for (IGetValueMode<Boolean> gm : modes) {
                    if (gm instanceof ConditionMode) {
                        FormulaMode<Boolean> fm = (FormulaMode<Boolean>) gm;
                        fm.matchBatchFunction(fldProperties, sourceRow);
                    }
                }
            }
        });

        DapConfig dapConfig = taskContext.getDapConfig();

        // When there is no DapConfig, delayed event building counts as disabled.
        boolean delaybuildevent = dapConfig != null ? dapConfig.isDelaybuildevent() : false;

        // 业务维度
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_13");
        // Business dimensions are matched only when the template builds business vouchers and the
        // organization enables them. Building must also either not be delayed or come from the
        // middle stage. For example, with delay on and not building from the middle stage, this
        // block is skipped. Within it, only formula items are matched.
        if (taskContext.getTemplate().isBuildbizvoucher() && taskContext.isEnableBizVoucherByOrg() && (!delaybuildevent || taskContext.isBuildBizvoucherFromMidle())) {
            tplEntryCompiler.getBizAssistGetHandle().getAcctItemCompilers().values().forEach(e -> {
                if (e.getGetItemHandle() instanceof FormulaGetHandle) {
                    FormulaGetHandle fh = (FormulaGetHandle) e.getGetItemHandle();
                    fh.matchFunction(fldProperties, sourceRow);
                }
            });
        }

        // 汇率
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_14");
        IGetValueMode<?> getValMode = tplEntryCompiler.getRateGetHandle().getValueMode();
        // The exchange rate is matched only when its value mode is a formula. Other modes need no
        // function matching.
        if (getValMode instanceof FormulaMode) {
            FormulaMode<?> formualModel = (FormulaMode<?>) getValMode;
            formualModel.matchBatchFunction(fldProperties, sourceRow);
        }

        // 获取原币金额
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_15");
        // The original amount, local amount and cash flow handles are called unconditionally,
        // whatever mode they are configured with.
        tplEntryCompiler.getOriAmountGetHandle().matchFunction(fldProperties, sourceRow);

        // 本位币金额
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_16");
        tplEntryCompiler.getAmountGetHandle().matchFunction(fldProperties, sourceRow);

        // 获取现金流量项目
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_17");
        tplEntryCompiler.getCashflowGetHandle().matchFunction(fldProperties, sourceRow);

        // 公共辅助
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_18");
        // Among the common assist items, only formula handles are matched.
        tplEntryCompiler.getComAssistHandle().getComAssistCompilers().values().forEach(v -> {
            if (v.getGetItemHandle() instanceof FormulaGetHandle) {
                FormulaGetHandle fh = (FormulaGetHandle) v.getGetItemHandle();
                fh.matchFunction(fldProperties, sourceRow);
            }
        });

        // 主表核算维度
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_19");
        // The main-table dimensions accept formula and mapped-value handlers, but not
        // long-directory conditions as the entry dimensions do.
        tplEntryCompiler.getMainAsstGetHandle().getAcctItemCompilers().values().forEach(v -> {
            if (v.getGetItemHandle() instanceof FormulaGetHandle) {
                FormulaGetHandle fh = (FormulaGetHandle) v.getGetItemHandle();
                fh.matchFunction(fldProperties, sourceRow);
            } else if (v.getGetItemHandle() instanceof AsstMapDataGetHandle) {
                AsstMapDataGetHandle amh = (AsstMapDataGetHandle) v.getGetItemHandle();
                amh.matchFunction(fldProperties, sourceRow);
            }
        });

        // 补充资料
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_20");
        tplEntryCompiler.getSuppcfitemGetHandle().matchFunction(fldProperties, sourceRow);

        // 摘要
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_21");
        // The summary and business number handles use the batch variant of the match call.
        tplEntryCompiler.getExpanationGetHandle().matchBatchFunction(fldProperties, sourceRow);

        // 业务编码
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_22");
        tplEntryCompiler.getBusinessNumGetHandle().matchBatchFunction(fldProperties, sourceRow);

        // 分录扩展字段
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_23");
        Map<String, AbstractGetValueHandle<?>> expandMap = tplEntryCompiler.getExpandMap();
        // Among the entry extension fields, only formula handles are matched. Fields filled in any
        // other way are skipped.
        for (AbstractGetValueHandle<?> expandHandle : expandMap.values()) {
            if (expandHandle instanceof FormulaGetHandle) {
                FormulaGetHandle fh = (FormulaGetHandle) expandHandle;
                fh.matchFunction(fldProperties, sourceRow);
            }
        }

        // 分录处理结束
        isEntryMatchError = false;

        // 模版过滤条件
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_24");
        // From here on, only template-level items are matched, so an error in them is reported
        // without the entry sequence number. The template filter is matched against each row of
        // every entry.
        taskResult.getTplCompiler().getCheckVchTemplateFilterHandle().matchFunction(fldProperties, sourceRow);

        // 公共联查
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_25");
        // The union key handle comes from the source bill compiler, not from the template
        // compiler.
        taskResult.getSourceBillCompiler().getUnionKeyGetHandle().matchBatchFunction(fldProperties, sourceRow);

        // 凭证类型
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_26");
        // Only ConditionMode entries of the voucher type are matched, with the same cast used for
        // the account and direction conditions.
        VchTypeGetHandle vchTypeGetHandle = taskResult.getTplCompiler().getVchTypeGetHandle();
        List<IGetValueMode<Boolean>> vchTypeModes = vchTypeGetHandle.getConditionModes();
        for (IGetValueMode<Boolean> gm : vchTypeModes) {
            if (gm instanceof ConditionMode) {
                FormulaMode<Boolean> fm = (FormulaMode<Boolean>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 参考信息
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_27");
        taskResult.getTplCompiler().getReferenceGetHandle().matchBatchFunction(fldProperties, sourceRow);

        // 记账日期
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_28");
        // The bookkeeping date uses the same handle type as the expiry date, so the same
        // two-branch rule applies: every formula-based mode is matched.
        VchExpireDateGetHandle vchDateGetHandle = taskResult.getTplCompiler().getVchDateGetHandle();
        List<Object> vchDateModes = vchDateGetHandle.getConditionModes();
        for (Object modeObj : vchDateModes) {
            @SuppressWarnings("rawtypes")
            IGetValueMode gm = (IGetValueMode) modeObj;
            if (gm instanceof ConditionMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            } else if (gm instanceof FormulaMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 业务日期
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_29");
        // The business date follows the bookkeeping date rule exactly.
        VchExpireDateGetHandle bizDateGetHandle = taskResult.getTplCompiler().getBizDateGetHandle();
        List<Object> bizDateModes = bizDateGetHandle.getConditionModes();
        for (Object modeObj : bizDateModes) {
            @SuppressWarnings("rawtypes")
            IGetValueMode gm = (IGetValueMode) modeObj;
            if (gm instanceof ConditionMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            } else if (gm instanceof FormulaMode) {
                FormulaMode<?> fm = (FormulaMode<?>) gm;
                fm.matchBatchFunction(fldProperties, sourceRow);
            }
        }

        // 制单人
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_30");
        @SuppressWarnings("unchecked")
        FormulaMode<Long> createorMode = taskResult.getTplCompiler().getVchCreatorGetHandle().getFormulaMode();
        // The creator has no formula when it is not configured that way, so the call is made only
        // when a formula exists.
        if (createorMode != null)
            createorMode.matchBatchFunction(fldProperties, sourceRow);

        // 单据头扩展字段
        curMatchFuncCol = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language).get("GetEntryFunction_31");
        // The header extension fields come from the template compiler. As with the entry fields,
        // only their formula handles are matched.
        Map<String, AbstractGetValueHandle<?>> HeadexpandMap = taskResult.getTplCompiler().getExpandMap();
        for (AbstractGetValueHandle<?> expandHandle : HeadexpandMap.values()) {
            if (expandHandle instanceof FormulaGetHandle) {
                FormulaGetHandle fh = (FormulaGetHandle) expandHandle;
                fh.matchFunction(fldProperties, sourceRow);
            }
        }

    }

    /**
     * 批量加载国际化资源
     */
    private void batchLoadMultiLangText() {
        // Texts are loaded only when the shared cache has no map for the current language. Once a
        // map is stored, it is reused for every later action in that language.
        String language = ResManager.getLanguage();
        Map<String, String> langCache = FahEntityPageConstant.KD_MULTI_LANG_CACHE.get(language);
        if (langCache == null) {
            langCache = new HashMap<>(24);
            // 获取分录函数
            langCache.put("GetEntryFunction_0", ResManager.loadKDString("获取分录函数", "GetEntryFunction_0", "fi-ai-mservice"));
            // 当前选择的凭证模板分录：{0}；主分录：{1}，共有{2}行数据；插件扩展分录：{3}；
            langCache.put("GetEntryFunction_1", ResManager.loadKDString("当前选择的凭证模板分录：{0}；主分录：{1}，共有{2}行数据；插件扩展分录：{3}；", "GetEntryFunction_1", "fi-ai-mservice"));
            // (不确定)
            langCache.put("GetEntryFunction_2", ResManager.loadKDString("(不确定)", "GetEntryFunction_2", "fi-ai-mservice"));
            // (无)
            langCache.put("GetEntryFunction_3", ResManager.loadKDString("(无)", "GetEntryFunction_3", "fi-ai-mservice"));
            // 当前凭证模板分录，无相关源单数据行，略过
            langCache.put("GetEntryFunction_4", ResManager.loadKDString("当前凭证模板分录，无相关源单数据行，略过", "GetEntryFunction_4", "fi-ai-mservice"));
            // 本凭证模板分录获取函数执行完毕
            langCache.put("GetEntryFunction_5", ResManager.loadKDString("本凭证模板分录获取函数执行完毕", "GetEntryFunction_5", "fi-ai-mservice"));
            // 获取第%1$s行分录“%2$s”的函数发生错误：“%3$s”，请检查分录函数配置。
            langCache.put("GetEntryFunction_6", ResManager.loadKDString("获取第%1$s行分录“%2$s”的函数发生错误：“%3$s”，请检查分录函数配置。", "GetEntryFunction_6", "fi-ai-mservice"));
            // 获取“%1$s”的函数发生错误：“%2$s”，请检查函数配置。
            langCache.put("GetEntryFunction_7", ResManager.loadKDString("获取“%1$s”的函数发生错误：“%2$s”，请检查函数配置。", "GetEntryFunction_7", "fi-ai-mservice"));
            // 科目
            langCache.put("GetEntryFunction_8", ResManager.loadKDString("科目", "GetEntryFunction_8", "fi-ai-mservice"));
            // 借贷方向
            langCache.put("GetEntryFunction_9", ResManager.loadKDString("借贷方向", "GetEntryFunction_9", "fi-ai-mservice"));
            // 到期日
            langCache.put("GetEntryFunction_10", ResManager.loadKDString("到期日", "GetEntryFunction_10", "fi-ai-mservice"));
            // 分录筛选条件
            langCache.put("GetEntryFunction_11", ResManager.loadKDString("分录筛选条件", "GetEntryFunction_11", "fi-ai-mservice"));
            // 核算维度
            langCache.put("GetEntryFunction_12", ResManager.loadKDString("核算维度", "GetEntryFunction_12", "fi-ai-mservice"));
            // 业务维度
            langCache.put("GetEntryFunction_13", ResManager.loadKDString("业务维度", "GetEntryFunction_13", "fi-ai-mservice"));
            // 汇率
            langCache.put("GetEntryFunction_14", ResManager.loadKDString("汇率", "GetEntryFunction_14", "fi-ai-mservice"));
            // 原币金额
            langCache.put("GetEntryFunction_15", ResManager.loadKDString("原币金额", "GetEntryFunction_15", "fi-ai-mservice"));
            // 本位币金额
            langCache.put("GetEntryFunction_16", ResManager.loadKDString("本位币金额", "GetEntryFunction_16", "fi-ai-mservice"));
            // 现金流量项目
            langCache.put("GetEntryFunction_17", ResManager.loadKDString("现金流量项目", "GetEntryFunction_17", "fi-ai-mservice"));
            // 公共维度
            langCache.put("GetEntryFunction_18", ResManager.loadKDString("公共维度", "GetEntryFunction_18", "fi-ai-mservice"));
            // 主表核算维度
            langCache.put("GetEntryFunction_19", ResManager.loadKDString("主表核算维度", "GetEntryFunction_19", "fi-ai-mservice"));
            // 补充资料
            langCache.put("GetEntryFunction_20", ResManager.loadKDString("补充资料", "GetEntryFunction_20", "fi-ai-mservice"));
            // 摘要
            langCache.put("GetEntryFunction_21", ResManager.loadKDString("摘要", "GetEntryFunction_21", "fi-ai-mservice"));
            // 业务编号
            langCache.put("GetEntryFunction_22", ResManager.loadKDString("业务编号", "GetEntryFunction_22", "fi-ai-mservice"));
            // 扩展字段
            langCache.put("GetEntryFunction_23", ResManager.loadKDString("扩展字段", "GetEntryFunction_23", "fi-ai-mservice"));
            // 适用条件
            langCache.put("GetEntryFunction_24", ResManager.loadKDString("适用条件", "GetEntryFunction_24", "fi-ai-mservice"));
            // 公共字段
            langCache.put("GetEntryFunction_25", ResManager.loadKDString("公共字段", "GetEntryFunction_25", "fi-ai-mservice"));
            // 凭证类型
            langCache.put("GetEntryFunction_26", ResManager.loadKDString("凭证类型", "GetEntryFunction_26", "fi-ai-mservice"));
            // 参考消息
            langCache.put("GetEntryFunction_27", ResManager.loadKDString("参考消息", "GetEntryFunction_27", "fi-ai-mservice"));
            // 记账日期
            langCache.put("GetEntryFunction_28", ResManager.loadKDString("记账日期", "GetEntryFunction_28", "fi-ai-mservice"));
            // 业务日期
            langCache.put("GetEntryFunction_29", ResManager.loadKDString("业务日期", "GetEntryFunction_29", "fi-ai-mservice"));
            // 制单人
            langCache.put("GetEntryFunction_30", ResManager.loadKDString("制单人", "GetEntryFunction_30", "fi-ai-mservice"));
            // 单据头扩展字段
            langCache.put("GetEntryFunction_31", ResManager.loadKDString("单据头扩展字段", "GetEntryFunction_31", "fi-ai-mservice"));
            // The map is stored only after all of its keys are filled. It holds keys _0 through
            // _31, which covers every key this class reads.
            FahEntityPageConstant.KD_MULTI_LANG_CACHE.put(language, langCache);
        }
    }
}
