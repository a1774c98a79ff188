/*
 * For each bill, walks the compiled template entries of the bill's template group, skipping those
 * that failed to compile or are switched off. For each entry it finds the selected source entity
 * and this bill's rows of it. Each row that passes the entry's filter becomes one business voucher
 * entry. The entry's account, direction, currency, rate, amounts, quantity, unit, flex data, cash
 * flow items, description, business number and expiry date all come from the template entry's
 * value handles.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.compiler.SelectedSourceEntity;
import kd.fi.ai.mservice.builder.compiler.TplEntryCompiler;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * Builds the entries of the bill's business voucher: one per template entry of the bill's group
 * and source row that meets the entry's filter, with the values the entry's handles get from the
 * row. An amount left to be computed comes from the other amount and the rate; a rate not set is
 * the book's on the booked date. Amounts are rounded to their currency.
 */
public class BuildVoucherEntry extends AbstractSingleBillAction {

    public BuildVoucherEntry(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        BizVoucher voucher = billResult.getNewBizVoucher();
        // A voucher that already has entries is left as it is, so running this step twice on one
        // bill adds nothing.
        if (!voucher.getEntryRows().isEmpty()) {
            return;
        }
        String mainEntityName = taskContext.getSrcEntityType().getName();
        for (TplEntryCompiler entryCompiler : billResult.getTplGroupCompiler().getTplEntryCompilers()) {
            if (entryCompiler.isCompileError() || !entryCompiler.getVchTempEntry().getIsuse()) {
                continue;
            }
            SelectedSourceEntity entity = taskResult.getSelectedEntities()
                    .get(entryCompiler.getSourceEntityKey(entryCompiler, taskResult.getTplCompiler().getVchTemplate()));
            // Row ids already turned into an entry. The set starts empty for each template entry,
            // so one row can feed several template entries.
            Set<String> built = new HashSet<>();
            for (DynamicObject row : sourceRows(entryCompiler, entity)) {
                // On the bill's own entity the id is the row's id; on an entry it is the entry's
                // primary key, read through the entity's key property.
                String entryId = mainEntityName.equals(entity.getEntityType().getName()) ? row.getString("id")
                        : String.valueOf(entity.getEntryPKProperty().getValueFast(row));
                // For a template that is not event-based, a row id met twice under one template
                // entry makes only one entry; event templates keep the duplicates.
                if (!taskContext.getTemplate().isEvent() && !built.add(entryId)) {
                    continue;
                }
                if (entryCompiler.getCheckFilterHandle().GetVchFldValue(entity.getFldProperties(), row, null)) {
                    voucher.getEntryRows().add(createEntryRow(entryCompiler, entity.getFldProperties(), row, entryId));
                }
            }
        }
    }

    /**
     * Gives this bill's rows when the entry names no bill or names the task's own bill type.
     * Otherwise it gives the rows of every second bill linked to this bill in the task result.
     * When no rows are found it returns an empty list, never null.
     */
    private List<DynamicObject> sourceRows(TplEntryCompiler entryCompiler, SelectedSourceEntity entity) {
        List<DynamicObject> rows = new ArrayList<>();
        if (StringUtils.isBlank(entryCompiler.getBillName()) || Objects.equals(taskContext.getSrcEntityType().getName(), entryCompiler.getBillName())) {
            List<DynamicObject> billRows = entity.getSourceRows().get(billContext.getSrcBillId());
            if (billRows != null) {
                rows.addAll(billRows);
            }
        } else if (taskResult.getSecondBillId().get(billContext.getSrcBillId()) != null) {
            for (Long id : taskResult.getSecondBillId().get(billContext.getSrcBillId())) {
                if (entity.getSourceRows().get(id) != null) {
                    rows.addAll(entity.getSourceRows().get(id));
                }
            }
        }
        return rows;
    }

    private BizVoucherEntry createEntryRow(TplEntryCompiler entryCompiler, Map<String, DynamicProperty> fldProperties, DynamicObject row, String entryId) {
        AcctBookInfo book = taskContext.getBookInfo();
        BizVoucherEntry entry = new BizVoucherEntry();
        entry.setUniqueKey(entryId);
        // Set before the entry is added, so the first entry gets 1, the second 2, and so on.
        entry.setSeq(billResult.getNewBizVoucher().getEntryRows().size() + 1);
        entry.setTplEntryId(entryCompiler.getVchTempEntry().getId());
        entry.setTplEntrySeq(entryCompiler.getVchTempEntry().getSeq());
        entry.setAutomatic(true);
        Object account = entryCompiler.getAccountGetHandle().GetVchFldValue(fldProperties, row, null);
        // A value from the account handle is parsed as a long id, and parsing throws if it is not
        // a number; when that value is null, the acct handle supplies the id.
        entry.setAccountId(account != null ? Long.parseLong(account.toString()) : entryCompiler.getAcctGetHandle().GetVchFldValue(fldProperties, row, null));
        entry.setDcDirectory(entryCompiler.getDcGetHandle().GetVchFldValue(fldProperties, row, null));
        long currencyId = entryCompiler.getCurrencyGetHandle().GetVchFldValue(fldProperties, row, null);
        entry.setOriCurrencyId(currencyId);
        BigDecimal rate = entryCompiler.getRateGetHandle().GetVchFldValue(fldProperties, row, null);
        // A zero rate means the template set none. The book's rate from its exchange table, for
        // this currency against the book currency on the booked date, is loaded instead. With no
        // currency, or no rate found, the rate stays zero.
        if (rate.signum() == 0) {
            ExchangeRate bookRate = currencyId == 0 ? null
                    : BaseDataLoader.loadExchangeRateEntity(context, book.getExchangeTableID(), currencyId, book.getCyId(), billContext.getBookedDate());
            rate = bookRate == null ? BigDecimal.ZERO : bookRate.getRate();
        }
        entry.setLocalExchangeRate(rate);
        BigDecimal oriAmount = entryCompiler.getOriAmountGetHandle().GetVchFldValue(fldProperties, row, null);
        BigDecimal localAmount = entryCompiler.getAmountGetHandle().GetVchFldValue(fldProperties, row, null);
        // With local 100 and rate 7, the original amount is 100 / 7 = 14.2857142857 at 10 places,
        // rounded later to the currency's digits, for example 14.29. With a zero rate the handle's
        // own value is kept.
        if (entryCompiler.getOriAmountGetHandle().isAutoCal() && rate.signum() != 0) {
            oriAmount = localAmount.divide(rate, 10, RoundingMode.HALF_UP);
        }
        if (entryCompiler.getAmountGetHandle().isAutoCal()) {
            // Uses the original amount, possibly the one just computed: for example, original 10
            // at rate 6.5 gives local 65.0.
            localAmount = oriAmount.multiply(rate);
        }
        // With no currency the original amount is rounded to 2 places; the local amount uses the
        // digits of the book currency.
        int oriDigits = currencyId == 0 ? 2 : context.GetAmountDigits(currencyId);
        entry.setOriAmount(oriAmount.setScale(oriDigits, RoundingMode.HALF_UP));
        entry.setLocalAmount(localAmount.setScale(context.GetAmountDigits(book.getCyId()), RoundingMode.HALF_UP));
        entry.setQty(entryCompiler.getQtyGetHandle().GetVchFldValue(fldProperties, row, null));
        // The unit handle can be null, and then the unit is left unset.
        if (entryCompiler.getUnitGetHandle() != null) {
            entry.setUnitId(entryCompiler.getUnitGetHandle().GetVchFldValue(fldProperties, row, null));
        }
        if (!entryCompiler.getAsstGetHandle().getAcctItemCompilers().isEmpty()) {
            entry.setGrpFlexData(entryCompiler.getAsstGetHandle().GetVchFldValue(fldProperties, row, null));
        }
        entry.setMaincfitemID(entryCompiler.getCashflowGetHandle().GetVchFldValue(fldProperties, row, null));
        entry.setSupcfitemID(entryCompiler.getSuppcfitemGetHandle().GetVchFldValue(fldProperties, row, null));
        // Main flex data is set only when a main cash flow item is set (non-zero) and the main
        // handle has item compilers.
        if (entry.getMaincfitemID() != 0L && !entryCompiler.getMainAsstGetHandle().getAcctItemCompilers().isEmpty()) {
            entry.setMainGrpFlexData(entryCompiler.getMainAsstGetHandle().GetVchFldValue(fldProperties, row, null));
        }
        // The description and business number are read with GetValue and stored as the text of the
        // value, or null.
        Object description = entryCompiler.getExpanationGetHandle().GetValue(fldProperties, row, null);
        entry.setDescription(description == null ? null : description.toString());
        Object businessNum = entryCompiler.getBusinessNumGetHandle().GetValue(fldProperties, row, null);
        entry.setBusinessNum(businessNum == null ? null : businessNum.toString());
        entry.setExpireDate(entryCompiler.getExpireGetHandle().GetVchFldValue(fldProperties, row, null));
        return entry;
    }
}
