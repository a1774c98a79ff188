/*
 * Checks the entry rows of the business voucher just built for one bill, removing invalid rows and
 * setting flags on the bill result that skip business or general-ledger voucher generation.
 * DoAction matches each row to its compiled template entry and runs the checks in order. Soft
 * failures put the row on a removal list. Hard failures set both skip flags and stop the loop.
 * After the loop it removes the collected rows, rejects an empty voucher and then fires a plugin
 * validation event. Every error text goes both to the report detail and to the warning log.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.fi.ai.AccountView;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.builder.plugin.events.ValidateVoucherEventArgs;
import kd.fi.ai.enums.GLAccountCurrencyEnum;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.TplCompiler;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.builder.helper.BuildHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * description: 检查生成的凭证分录，是否合法
 *
 */
public class CheckVoucherEntry extends AbstractSingleBillAction {

    /**
     * Read from the task result at the start of DoAction. Each row finds its template entry
     * compiler in this object by the row's template entry id, so it must be set before any row is
     * checked.
     */
    private TplCompiler tplCompiler;

    public CheckVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        tplCompiler = taskResult.getTplCompiler();

        WriteInfoLog(ResManager.loadKDString("开始检查生成的凭证分录行，是否合法", "CheckVoucherEntry_0", "fi-ai-mservice", new Object[0]));

        // Soft-failing rows are collected here and removed only after the loop. Removing them from
        // vchEntryRows inside the for-each would throw ConcurrentModificationException.
        List<BizVoucherEntry> errRows = new ArrayList<BizVoucherEntry>();
        // Becomes true once any visited row has a non-zero account. If none does, every row is
        // cleared after the loop, and the empty-voucher error follows. For example, two rows with
        // account 0 are both cleared, even when voucher-by-account mode lets them pass CheckAcct.
        boolean isGenVch = false;
        List<BizVoucherEntry> vchEntryRows = billResult.getNewBizVoucher().getEntryRows();
        for (BizVoucherEntry vchEntryRow : vchEntryRows) {
            // A row whose template entry has no compiler is neither checked nor removed; it stays
            // in the voucher as it is.
            TplEntryCompiler tplEntryCompiler = tplCompiler.getTplEntryCompilers().get(vchEntryRow.getTplEntryId());
            if (tplEntryCompiler == null) {
                continue;
            }
            //有科目时，检查是否预算会计科目；非数量核算科目清除计量单位、数量和单价
            if (vchEntryRow.getAccountId() != 0) {
                AccountView loadAccount = BaseDataLoader.loadAccount(taskContext.getBuildVchContext(), vchEntryRow.getAccountId());
                // A budget-type account stops the whole bill. Both skip flags are set and the loop
                // breaks, so later rows are not checked. The message gives the template entry
                // sequence and the account number.
                if (loadAccount.isBudgetType()) {
                    String errMessage = MessageFormat.format(
                            ResManager.loadKDString("分录[{0}]获取[{1}]科目出错：不允许获取预算会计科目参与生成凭证。",
                                    "CheckVoucherEntry_11", "fi-ai-mservice", new Object[0]),
                            tplEntryCompiler.getVchTempEntry().getSeq(), loadAccount.getNumber());
                    //写报表
                    WriteReportDetail(VoucherCheckItem.Account,
                            VoucherErrLevel.Error,
                            errMessage);
                    //写任务日志
                    WriteWarnLog(errMessage);
                    //整单跳过
                    billResult.setSkipBuildBizVch(true);
                    billResult.setSkipBuildGLVch(true);
                    break;
                }
                // On accounts without quantity accounting, the unit, quantity and price are reset
                // to zero, so no such figures stay on the entry.
                if (!loadAccount.isIsqty()) {
                    vchEntryRow.setUnitId(0L);
                    vchEntryRow.setQty(BigDecimal.ZERO);
                    vchEntryRow.setPrice(BigDecimal.ZERO);
                }
                isGenVch = true;
            }
            //检查科目是否存在或者能获取到科目
            if (!CheckAcct(tplEntryCompiler, vchEntryRow)) {
                errRows.add(vchEntryRow);
                continue;
            }
            //检查金额为零，是否生成分录
            if (ZeroAmountSysParamEnum.ALWAYS_GENERATE != taskContext.getZeroAmountGenEntryParam()
                    && !CheckAmount(tplEntryCompiler, vchEntryRow, taskContext.getZeroAmountGenEntryParam())) {
                errRows.add(vchEntryRow);
                continue;
            }
            //自动平衡分录的本位币借贷方金额均为零，视为无效分录
            if (vchEntryRow.isAutoBal() && BuildHelper.isEquals(vchEntryRow.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO)) {
                errRows.add(vchEntryRow);
                continue;
            }
            //检查外币分录汇率
            if (!CheckRateAndDC(tplEntryCompiler, vchEntryRow, errRows)) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            // When this check fails, the row goes on with account 0 and an empty item context. The
            // account checks that follow then receive account 0.
            if (!CheckAccountDistribute(tplEntryCompiler, vchEntryRow.getAccountId())) {
                vchEntryRow.setAccountId(0L);
                vchEntryRow.setAcctItemsContext("");
            }
            if (!CheckAccountId(tplEntryCompiler, vchEntryRow.getAccountId())) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            //检查币种不能为空
            if (!CheckCurrency(tplEntryCompiler, vchEntryRow.getOriCurrencyId())) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            //检查科目币种
            if (!CheckAccountAndCurrency(tplEntryCompiler, vchEntryRow.getAccountId(), vchEntryRow.getOriCurrencyId())) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
            //检查科目是否已被禁用
            if (!CheckAccountIsEnable(tplEntryCompiler, vchEntryRow.getAccountId())) {
                billResult.setSkipBuildBizVch(true);
                billResult.setSkipBuildGLVch(true);
                break;
            }
        }
        // Clearing here leaves the list empty, so the size check below reports that no entry was
        // generated and skips both vouchers.
        if (!isGenVch) {
            vchEntryRows.clear();
        }
        // One summary warning gives the count of removed rows. For example, three collected rows
        // produce "共检查出3行分录无效，需要删除".
        if (errRows.size() > 0) {
            String message = MessageFormat.format(ResManager.loadKDString("共检查出{0}行分录无效，需要删除",
                    "CheckVoucherEntry_1", "fi-ai-mservice", new Object[0]), errRows.size());
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            WriteWarnLog(message);
        }
        // List.remove(Object) deletes the first element that equals each collected row.
        for (BizVoucherEntry errRow : errRows) {
            vchEntryRows.remove(errRow);
        }
        // Reached when every row was removed or cleared. Both vouchers are skipped, and the later
        // checks and the plugin are not run.
        if (vchEntryRows.size() == 0) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("没有生成一条凭证分录，请检查凭证模板分录配置。",
                    "CheckVoucherEntry_2", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Error, message);
            WriteWarnLog(message);
            return;
        }
        // The balance check, the mandatory-dimension check and the plugin run only when at least
        // one row remains, and each stops at its first failure.
        if (!CheckDebitAndCredit(vchEntryRows)) {
            billResult.setSkipBuildBizVch(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("生成的凭证分录，借贷不平衡，检查不通过。",
                    "CheckVoucherEntry_3", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            WriteWarnLog(message);
            return;
        }
        //分录的必录核算维度未赋值时，业务凭证标记异常，不生成总账凭证
        if (!CheckNoItemAccountEntry(vchEntryRows)) {
            billResult.setExStatus(true);
            billResult.setSkipBuildGLVch(true);
            String message = ResManager.loadKDString("分录有必录的核算维度未赋值，业务凭证异常，不能合并为总账凭证。",
                    "CheckVoucherEntry_4", "fi-ai-mservice", new Object[0]);
            WriteReportDetail(VoucherCheckItem.Other, VoucherErrLevel.Warning, message);
            WriteWarnLog(message);
            return;
        }
        //插件校验凭证
        ValidateVoucherEventArgs event = new ValidateVoucherEventArgs(billResult.getNewBizVoucher());
        taskContext.getPlugProxy().fireValidataVoucher(event);
        if (!event.isValid()) {
            billResult.setExStatus(true);
            billResult.setSkipBuildGLVch(true);
            WriteReportDetail(VoucherCheckItem.Other, event.getErrorLevel(), event.getErrorMsg());
            WriteWarnLog(event.getErrorMsg());
            return;
        }
    }


    private void CheckAccountUnitGroup(TplEntryCompiler tplEntryCompiler) {
    }

    private boolean CheckIsSameUnitGroup(TplEntryCompiler tplEntryCompiler, int unitGroupType) {
        return true;
    }

    /**
     * 检查外币分录（非自动平衡）是否获取到汇率，汇率为零则记为无效分录
     */
    private boolean CheckRateAndDC(TplEntryCompiler tplEntry, BizVoucherEntry bizVchEntryRow, List<BizVoucherEntry> errRows) {
        // A row fails only when all three conditions hold: its currency differs from the account
        // book's currency, its local exchange rate equals zero, and it is not auto-balancing. For
        // example, book currency 1, row currency 2 and rate 0 fail, while the same row with rate
        // 0.5 passes.
        if (taskContext.getBookInfo().getCyId() != bizVchEntryRow.getOriCurrencyId() && BuildHelper.isEquals(bizVchEntryRow.getLocalExchangeRate(), BigDecimal.ZERO) && !bizVchEntryRow.isAutoBal()) {
            errRows.add(bizVchEntryRow);
            String errormessage;
            // 从缓存中获取信息
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, "dap-check-rate-dc");

            errormessage = DapLocalCache.get(cacheKey, String.class);
            if (null == errormessage) {
                errormessage = ResManager.loadKDString("分录[{0}]获取汇率失败，请检查凭证模板配置。",
                        "CheckVoucherEntry_6", "fi-ai-mservice", new Object[0]);
                DapLocalCache.put(cacheKey, errormessage);
            }

            String errMessage = MessageFormat.format(errormessage,
                    tplEntry.getVchTempEntry().getSeq());
            //写报表
            WriteReportDetail(VoucherCheckItem.Rate,
                    VoucherErrLevel.Error,
                    errMessage);
            //写任务日志
            WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }

    /**
     * 检查是否存在币种
     */
    private boolean CheckCurrency(TplEntryCompiler tplEntryCompiler, long currencyId) {
        // A currency id of 0 means the row obtained no currency, and the bill is then stopped by
        // the caller.
        if (currencyId == 0) {
            String errormessage;
            // 从缓存中获取信息
            LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, "dap-check-currency");

            errormessage = DapLocalCache.get(cacheKey, String.class);
            if (null == errormessage) {
                errormessage = ResManager.loadKDString("分录[{0}]获取币种失败，请检查凭证模板配置",
                        "CheckVoucherEntry_12", "fi-ai-mservice", new Object[0]);
                DapLocalCache.put(cacheKey, errormessage);
            }
            String errMessage = MessageFormat.format(errormessage, tplEntryCompiler.getVchTempEntry().getSeq());
            //写报表
            WriteReportDetail(VoucherCheckItem.Currency,
                    VoucherErrLevel.Error,
                    errMessage);
            //写任务日志
            WriteWarnLog(errMessage);
            return false;
        }
        return true;
    }

    /**
     * 检查科目币种
     */
    private boolean CheckAccountAndCurrency(TplEntryCompiler tplEntryCompiler, long accountId, long currencyId) {
        // The account is loaded through context here, whereas DoAction loads it through the task's
        // build-voucher context.
        AccountView account = BaseDataLoader.loadAccount(context, accountId);
        String acctCurrency = account.getAcctCurrency();
        // Only accounts set to designated currencies are checked. The row's currency passes if it
        // is the book currency or is in the account's currency set. For example, with book
        // currency 1 and set {3}, currencies 1 and 3 pass and 2 fails.
        if (GLAccountCurrencyEnum.DES_CURRENCY.getValue().equals(acctCurrency)) {
            //指定币种
            if (currencyId != taskContext.getBookInfo().getCyId() && !account.getAcctCurrencySet().contains(currencyId)) {
                String errormessage;
                // 从缓存中获取信息
                LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION, "dap-check-account-currency");

                errormessage = DapLocalCache.get(cacheKey, String.class);
                if (null == errormessage) {
                    errormessage = ResManager.loadKDString("分录[{0}]币种与科目核算币种不匹配，请检查凭证模板配置。",
                            "CheckVoucherEntry_8", "fi-ai-mservice", new Object[0]);
                    DapLocalCache.put(cacheKey, errormessage);
                }

                String errMessage = MessageFormat.format(errormessage,
                        tplEntryCompiler.getVchTempEntry().getSeq());
                //写报表
                WriteReportDetail(VoucherCheckItem.AccountAndCurrency,
                        VoucherErrLevel.Error,
                        errMessage);
                //写任务日志
                WriteWarnLog(errMessage);
                return false;
            }
        }
        return true;
    }

    private boolean CheckAccountDistribute(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    private boolean CheckAccountId(TplEntryCompiler tplEntryCompiler, long accountId) {
        return true;
    }

    /**
     * 检查金额为零，是否生成分录
     */
    private boolean CheckAmount(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow, ZeroAmountSysParamEnum dealParam) {
        // isQty starts as true, so for every parameter other than ZERO_AMOUNT_NON_ZERO_QUANTITY
        // zero local amounts alone invalidate the row. For that parameter, the quantity must also
        // be zero.
        boolean isQty = true;
        switch (dealParam) {
            case ZERO_AMOUNT_NON_ZERO_QUANTITY:
                //数量也为零时才视为无效分录
                isQty = BuildHelper.isEquals(vchEntryRow.getQty(), BigDecimal.ZERO);
                break;
            default:
                break;
        }
        boolean isAmount = BuildHelper.isEquals(vchEntryRow.getLocalDebit(), BigDecimal.ZERO) && BuildHelper.isEquals(vchEntryRow.getLocalCredit(), BigDecimal.ZERO);
        if (isAmount && isQty) {
            String reportError;
            // The message depends on the parameter: ALWAYS_NOT_GENERATE reports a deliberate skip
            // by system parameter, and any other value reports a failure to obtain the local
            // amount.
            if (dealParam == ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE) {
                reportError = String.format(ResManager.loadKDString("凭证模板第“%1$s”行分录本位币金额为0，根据系统参数金额为0不生成分录。",
                        "CheckVoucherEntry_15", "fi-ai-mservice", new Object[0]), tplEntryCompiler.getVchTempEntry().getSeq());
            } else {
                reportError = String.format(ResManager.loadKDString("凭证模板第“%1$s”行分录获取本位币金额失败，请检查凭证模板配置。",
                        "CheckVoucherEntry_13", "fi-ai-mservice", new Object[0]), tplEntryCompiler.getVchTempEntry().getSeq());
            }
            //写报表
            WriteReportDetail(VoucherCheckItem.Amount,
                    VoucherErrLevel.Warning,
                    reportError);
            //写任务日志
            WriteWarnLog(reportError);
            String errMessage;
            LocalCacheKey localCacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.ACCOUNT_BOOK_VERSION,
                    "dap-check-amount");
            errMessage = DapLocalCache.get(localCacheKey, String.class);
            if (null == errMessage) {
                DapLocalCache.put(localCacheKey, reportError);
            }
            return false;
        }

        return true;
    }

    private boolean CheckAcct(TplEntryCompiler tplEntryCompiler, BizVoucherEntry vchEntryRow) {
        Long acct = vchEntryRow.getAccountId();
        // Only a positive account id is accepted directly; 0 or a negative id falls back to the
        // voucher-by-account setting.
        if (acct > 0) {
            return true;
        }

        return taskContext.isVoucherByAcct();
    }

    private boolean CheckDebitAndCredit(List<BizVoucherEntry> vchEntryRows) {
        return true;
    }

    private boolean CheckNoItemAccountEntry(List<BizVoucherEntry> vchEntryRows) {
        return true;
    }

    /**
     * 检查分录科目是否已被禁用
     */
    private boolean CheckAccountIsEnable(TplEntryCompiler tplEntryCompiler, long accountId) {
        AccountView loadAccount = BaseDataLoader.loadAccount(context, accountId);
        // A row passes when its account is 0 or no account view was loaded; only a loaded,
        // non-zero, disabled account fails.
        if (loadAccount != null && (accountId != 0 && !loadAccount.isEnable())) {
            String errMessage = MessageFormat.format(
                    ResManager.loadKDString("分录[{0}][{1}]科目已被禁用，请检查凭证模板配置",
                            "CheckVoucherEntry_14", "fi-ai-mservice", new Object[0]),
                    tplEntryCompiler.getVchTempEntry().getSeq(), loadAccount.getNumber());
            //写报表
            WriteReportDetail(VoucherCheckItem.Account, VoucherErrLevel.Error, errMessage);
            //写任务日志
            WriteWarnLog(errMessage);
            return false;
        }

        return true;
    }

}
