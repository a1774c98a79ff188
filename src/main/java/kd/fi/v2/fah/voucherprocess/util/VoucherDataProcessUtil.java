/*
 * Merges accounting voucher entries for grouped vouchers. Business entries, or voucher entries
 * already built, that share a group are collapsed into one entry: their local and original amounts
 * and their quantity are summed. The exchange rate and unit price can optionally be recomputed
 * from those sums, and the main and supplementary cash flow amounts are recomputed from them. Both
 * mergeFahVoucherEntry overloads call rebuildRate, rebuildPrice and rebuildMainAndSupItemAmount,
 * which read and fill lookup caches held by the GroupMergeDataContext. The context's tracker maps
 * each voucher entry id to the business entry ids behind it: oneToMergeVoucher seeds those sets,
 * and the voucher-entry overload reads, removes and re-keys them, so the sets must exist first.
 * The two intelligentBatchTask overloads split id lists into processing batches by entry count.
 */
package kd.fi.v2.fah.voucherprocess.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.ExchangeRateUtil;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.v2.fah.dao.FahCheckXLADataDao;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.dao.FahGenerateXLADataDao;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.event.mservice.context.GroupMergeDataContext;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.models.voucher.XLAVoucher;
import kd.fi.v2.fah.models.voucher.XLAVoucherEntry;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;

/**
 * 凭证数据工具类
 */
public class VoucherDataProcessUtil {

    /**
     * 单分录的合并生成凭证分录
     */
    public static FahGLVoucherEntry mergeFahVoucherEntry(List<XLAVoucherEntry> mergeData,
                                                         FahGLVoucher voucherHead,
                                                         GroupAndMergeRuleModel mergeModel,
                                                         GroupMergeDataContext context){
        FahGLVoucherEntry result = new FahGLVoucherEntry();
        // An empty list or a missing merge rule yields a blank entry with nothing copied, so
        // callers still receive a non-null object.
        if(mergeData.isEmpty() || mergeModel == null)
            return result;
        // Dimension fields, direction, rate and price come from the first business entry only. Its
        // amounts and quantity start at zero, so the loop below supplies the totals from every
        // row.
        doFirstEntryMerge(result,mergeData.get(0),voucherHead,context);
        BigDecimal localAmount = new BigDecimal(0);
        BigDecimal oriAmount = new BigDecimal(0);
        BigDecimal qty = new BigDecimal(0);
        // 获取是否需要合并维度和是否需要重算字段
        BitSet reCalField = mergeModel.getGroupDimensionAndReCalField();
        // 按借方净额合并时统一为借方
        if(reCalField.get(6)){
            result.setDcDirectory(1);
        }
        for(XLAVoucherEntry data : mergeData){
            // Rows with direction 1 add their debit and others add their credit; under net-debit
            // merge the credit is subtracted. Debit 100 and credit 30 thus give 70, while without
            // bit 6 the two magnitudes add to 130 on the first row's side.
            localAmount = localAmount.add(data.getDcDirectory() == 1? data.getLocalDebit():(reCalField.get(6) ? data.getLocalCredit().negate() : data.getLocalCredit()));
            oriAmount = oriAmount.add(data.getDcDirectory() == 1? data.getOriDebit():(reCalField.get(6) ? data.getOriCredit().negate() : data.getOriCredit()));
            qty = qty.add(data.getQty());
            // 记录凭证分录-业务分录关系
            context.getTracker().putVchEntryIDAndXlaEntryIdMap(result.getEntryId(), data.getEntryId());
        }
        // 按照贷方处理
        if(result.getDcDirectory() == -1){
            result.setLocalCredit(localAmount);
            result.setOriCredit(oriAmount);
        }else{
            result.setLocalDebit(localAmount);
            result.setOriDebit(oriAmount);
        }
        result.setQty(qty);
        // 重新计算汇率
        if(reCalField.get(4)){
            BigDecimal rate = rebuildRate(localAmount,oriAmount,result.getOriCurrencyId(),voucherHead.getLocalcur(),context,voucherHead.getBookId(),voucherHead.getBookedDate());
            result.setLocalExchangeRate(rate);
        }
        // 重新计算单价
        if(reCalField.get(5)){
            BigDecimal price = rebuildPrice(qty,oriAmount,result.getOriCurrencyId(),context);
            result.setPrice(price);
        }
        // 重算主、辅现金流量金额
        rebuildMainAndSupItemAmount(result,context,voucherHead.getOrgId(),voucherHead.getBookedDate());
        return result;
    }


    /**
     * 对凭证进行分录合并
     * @param mergeData 凭证下的所有原始分录信息
     * @param mergeModel 当前一对多产生的凭证下是否需要合并维度和是否需要重算
     * @return 对下分录合并完成的凭证分录
     */
    public static FahGLVoucherEntry mergeFahVoucherEntry(List<FahGLVoucherEntry> mergeData,
                                                         GroupAndMergeRuleModel mergeModel,
                                                         GroupMergeDataContext context, Long mergeId){
        FahGLVoucherEntry result = new FahGLVoucherEntry();
        if(mergeData.isEmpty() || mergeModel == null)
            return result;
        // The first voucher entry itself becomes the result and is changed in place, so the
        // caller's list element is altered. Its amounts are overwritten only after the loop has
        // summed them.
        result = mergeData.get(0);
        // The merged entry takes the supplied merge id, which also keys the head value lookup
        // below.
        result.setId(mergeId);
        BigDecimal localAmount = new BigDecimal(0);
        BigDecimal oriAmount = new BigDecimal(0);
        BigDecimal qty = new BigDecimal(0);
        // 获取是否需要合并维度和是否需要重算字段
        BitSet reCalField = mergeModel.getGroupDimensionAndReCalField();
        // 按借方净额合并时统一为借方
        if(reCalField.get(6)){
            result.setDcDirectory(1);
        }
        // 获取当前凭证下所有分录对应的原始业务分录id
        Set<Long> newIds = new HashSet<>();
        for(FahGLVoucherEntry data : mergeData){
            localAmount = localAmount.add(data.getDcDirectory() == 1? data.getLocalDebit():(reCalField.get(6) ? data.getLocalCredit().negate() : data.getLocalCredit()));
            oriAmount = oriAmount.add(data.getDcDirectory() == 1? data.getOriDebit():(reCalField.get(6) ? data.getOriCredit().negate() : data.getOriCredit()));
            qty = qty.add(data.getQty());
            // 记录凭证分录-业务分录关系
            Set<Long> currIds = context.getTracker().getVchEntryIDAndXlaEntryIdMap().get(data.getEntryId());
            newIds.addAll(currIds);
            context.getTracker().getVchEntryIDAndXlaEntryIdMap().remove(data.getEntryId());
        }
        // Head values are cached per merge id. Judged by their use below, slot 0 feeds the org id,
        // slot 1 the local currency id, slot 2 the book id and slot 3 the booked date.
        Object[] value = context.getHeadKeyValueCache().get(result.getId());
        if(value == null){
            value = FahGroupMergeDataDao.getFahHeadKeyValueInfo(result.getId());
            context.getHeadKeyValueCache().put(result.getId(),value);
        }
        // 按照贷方处理
        if(result.getDcDirectory() == -1){
            result.setLocalCredit(localAmount);
            result.setOriCredit(oriAmount);
        }else{
            result.setLocalDebit(localAmount);
            result.setOriDebit(oriAmount);
        }
        result.setQty(qty);
        // 重新计算汇率
        if(reCalField.get(4)){
            // The ids are parsed from their text form, so the cached slots may hold any numeric
            // type; slot 3 must hold a Date.
            BigDecimal rate = rebuildRate(localAmount,oriAmount,result.getOriCurrencyId(),Long.parseLong(value[1].toString()),context,Long.parseLong(value[2].toString()),(Date)value[3]);
            result.setLocalExchangeRate(rate);
        }
        // 重新计算单价
        if(reCalField.get(5)){
            BigDecimal price = rebuildPrice(qty,oriAmount,result.getOriCurrencyId(),context);
            result.setPrice(price);
        }
        // Unlike the business-entry overload, the org and booked date come from the looked-up head
        // values rather than a voucher head object.
        rebuildMainAndSupItemAmount(result,context,Long.parseLong(value[0].toString()),(Date)value[3]);
        // 重新设置当前凭证分录-业务分录信息关系
        context.getTracker().getVchEntryIDAndXlaEntryIdMap().put(result.getEntryId(), newIds);
        return result;
    }

    /**
     * 当需要对一对多产生的凭证进行合并时，重新计算主、辅现金流量金额
     */
    private static void rebuildMainAndSupItemAmount(FahGLVoucherEntry entry,
                                                  GroupMergeDataContext context, Long orgId, Date bookedDate) {
        // When this returns true for the org and date, the main cash flow amount computed below is
        // negated.
        boolean isLocalSet = CashflowLocalSetUtil.isLocalSetThread(orgId, bookedDate);
        // 有主现金流量项目
        if(entry.getMaincfitemID() != 0L){
            // Missing items are fetched one id at a time into the shared cache; if the lookup
            // still yields no item, the direction factor stays 1.
            if(!context.getCashFlowCache().containsKey(entry.getMaincfitemID())){
                Set<Long> ids = new HashSet<>(1); ids.add(entry.getMaincfitemID());
                FahCheckXLADataDao.queryMainItemInfo(ids,context.getCashFlowCache());
            }
            XLACashFlowItem cashFlowItem = context.getCashFlowCache().get(entry.getMaincfitemID());
            // Direction "o" gives factor -1; any other direction, or a missing item, gives 1.
            BigDecimal cfDC = cashFlowItem != null && "o".equals(cashFlowItem.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            BigDecimal mainfcamount = BigDecimal.ZERO; // 主现金流量金额
            // Credit and debit are added, so the magnitude is taken whichever side holds it.
            BigDecimal localAmount = entry.getLocalCredit().add(entry.getLocalDebit());
            // Example: a debit of 100 with direction "o" gives -100 × -1 = 100, and a credit of
            // 100 with another direction gives 100. The local-set flag then negates either result.
            if(entry.getDcDirectory()==1){
                mainfcamount = localAmount.negate().multiply(cfDC);
            }else{
                mainfcamount = localAmount.multiply(cfDC);
            }
            entry.setMaincfamount(isLocalSet ? mainfcamount.negate() : mainfcamount);
        }
        // 有辅现金流量项目
        if(entry.getSupcfitemID() != 0L){
            Long accountId = entry.getAccountId(); // 科目id
            // The account is loaded into the shared cache when absent and is then used without a
            // null check, so it must be found.
            if(!context.getAccountCache().containsKey(accountId)){
                Set<Long> ids = new HashSet<>(1); ids.add(accountId);
                FahCheckXLADataDao.queryAccountInfo(ids,context.getAccountCache());
            }
            //  校验条件1：科目编码属性为[损益]）
            XLAAccount account = context.getAccountCache().get(accountId);
            // Profit-and-loss accounts take debit minus credit, so a debit of 80 gives 80.
            if(account.isProfitAndLoss()){
                BigDecimal supCfAmount = entry.getLocalDebit().subtract(entry.getLocalCredit());
                entry.setSupcfamount(supCfAmount);
            }else if(entry.getMaincfitemID() == 0L){ // 校验条件 2：（]当科目编码属性为[非损益],且凭证分录中的主本位币现金流量为空
                // Without a main item the sign is reversed to credit minus debit, so a debit of 80
                // gives -80.
                BigDecimal supCfAmount = entry.getLocalCredit().subtract(entry.getLocalDebit());
                entry.setSupcfamount(supCfAmount);
            }else{ // 校验条件 3：]当科目编码属性为[非损益],且凭证分录中的主本位币现金流量**不**为空
                if(!context.getCashFlowCache().containsKey(entry.getMaincfitemID())){
                    Set<Long> ids = new HashSet<>(1); ids.add(entry.getMaincfitemID());
                    FahCheckXLADataDao.queryMainItemInfo(ids,context.getCashFlowCache());
                }
                XLACashFlowItem cashFlowItem = context.getCashFlowCache().get(entry.getMaincfitemID());
                // 现金流量项目存在时，收支方向为[支出]则取主现金流量金额的相反数
                if(cashFlowItem != null){
                    // Example: a main amount of 100 with direction "o" gives -100; with any other
                    // direction it stays 100.
                    BigDecimal supCfAmount = "o".equals(cashFlowItem.getDirection()) ? entry.getMaincfamount().negate() : entry.getMaincfamount();
                    entry.setSupcfamount(supCfAmount);
                }else{
                    // 现金流量项目不存在时按贷方减借方计算
                    BigDecimal supCfAmount = entry.getLocalCredit().subtract(entry.getLocalDebit());
                    entry.setSupcfamount(supCfAmount);
                }
            }
        }
    }

    /**
     * 当需要对一对多产生的凭证进行合并时，重新计算价格
     */
    private static BigDecimal rebuildPrice(BigDecimal qty, BigDecimal oriAmount, Long oriCurrencyId, GroupMergeDataContext context) {
        // A zero quantity would make the division below throw, and a zero amount gives zero
        // anyway, so both cases return 0 early.
        if(qty.compareTo(BigDecimal.ZERO) == 0 || oriAmount.compareTo(BigDecimal.ZERO) == 0){
            return BigDecimal.ZERO;
        }
        Currency currency = new Currency();
        // Precisions are cached per currency id. A currency not found in bd_currency is not
        // cached, and a default Currency object is used for this call only.
        if(context.getCurrencyCache().containsKey(oriCurrencyId)){
            currency = context.getCurrencyCache().get(oriCurrencyId);
        }else{
            DynamicObject cy = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId,"bd_currency","id,amtprecision,priceprecision");
            if(cy != null){
                currency.setId(oriCurrencyId);
                currency.setAmtprecision(cy.getInt("amtprecision"));
                currency.setPriceprecision(cy.getInt("priceprecision"));
                context.getCurrencyCache().put(oriCurrencyId,currency);
            }
        }
        // A price precision of 0 falls back to 4 places, rounded half up: 100 over 3 gives
        // 33.3333, or 33.33 with precision 2.
        BigDecimal price = oriAmount.divide(qty, currency.getPriceprecision() == 0 ? 4 :currency.getPriceprecision(),
                RoundingMode.HALF_UP);
        return price;
    }

    /**
     * 当需要对一对多产生的凭证进行合并时，重新计算汇率
     */
    private static BigDecimal rebuildRate(BigDecimal localAmount, BigDecimal oriAmount, Long oriCurrencyId, Long localCurrencyId,
                                         GroupMergeDataContext context, Long bookId, Date bookedDate) {
        // Zero totals or a zero currency id cannot yield a rate, so 1 is returned in those cases.
        if(localAmount.compareTo(BigDecimal.ZERO) == 0 || oriAmount.compareTo(BigDecimal.ZERO) == 0 ||
                oriCurrencyId.longValue() == 0 || localCurrencyId.longValue() == 0){
            return new BigDecimal(1);
        }
        Long exchangeTableId = 0L;
        // The book, with its rate table id, is cached per book id, so each book is loaded once per
        // context.
        if(context.getBookCache().containsKey(bookId)){
            exchangeTableId = context.getBookCache().get(bookId).getRateTableId();
        }else{
            XLAAccountBook acctBook = FahGenerateXLADataDao.getAcctBook(bookId);
            exchangeTableId = acctBook.getRateTableId();
            context.getBookCache().put(bookId, acctBook);
        }
        StringBuilder key = new StringBuilder();
        // The key joins the rate table id, both currency ids and the booked date in milliseconds
        // as plain text, so bookedDate must not be null.
        key.append(exchangeTableId).append(oriCurrencyId).append(localCurrencyId).append(bookedDate.getTime());
        ExchangeRate exchangeRate = new ExchangeRate();
        if(context.getRateCache().containsKey(key.toString())){
            exchangeRate = context.getRateCache().get(key.toString());
        }else{
            // A rate entity is fetched once per key and then shared through the context for later
            // merges.
            exchangeRate = ExchangeRateUtil.getNewExchangeRateEntity(exchangeTableId,oriCurrencyId,localCurrencyId,bookedDate);
            context.getRateCache().put(key.toString(),exchangeRate);
        }
        // The rate type's calculator derives the rate from the original and local totals at the
        // rate's precision; a null result becomes 0.
        BigDecimal calRate = exchangeRate.getRateType().getRateCalculator().calRate(oriAmount, localAmount, exchangeRate.getPrecision());
        calRate = calRate != null ? calRate : new BigDecimal(0);
        return calRate;
    }

    /**
     * 以第一条业务分录初始化合并后的凭证分录，金额和数量清零
     * @param entry 合并后的凭证分录
     * @param xlaEntry 第一条业务分录
     * @param voucherHead 凭证头
     */
    private static void doFirstEntryMerge(FahGLVoucherEntry entry, XLAVoucherEntry xlaEntry, FahGLVoucher voucherHead,
                                         GroupMergeDataContext context) {
        // Copies the fields that identify the merge group. The first row's rate and price are
        // kept, and the caller replaces them only when the rule asks for recalculation.
        entry.setAccountId(xlaEntry.getAccountId());
        entry.setAssgrpId(xlaEntry.getAssgrpId());
        entry.setBusinessNum(xlaEntry.getBusinessnum());
        entry.setDcDirectory(xlaEntry.getDcDirectory());
        entry.setDescription(xlaEntry.getDescription());
        entry.setEntryId(xlaEntry.getEntryId());
        entry.setExpireDate(xlaEntry.getExpireDate());
        entry.setForgid(xlaEntry.getOrgId());
        entry.setFperiodid(xlaEntry.getPeriodId());
        // The entry's id comes from the voucher head, not from the business entry.
        entry.setId(voucherHead.getId());
        entry.setLocalCredit(new BigDecimal(0));
        entry.setLocalDebit(new BigDecimal(0));
        // Cash flow amounts start at zero and stay zero when the entry has no matching cash flow
        // item.
        entry.setMaincfamount(new BigDecimal(0));
        entry.setOriDebit(new BigDecimal(0));
        entry.setOriCredit(new BigDecimal(0));
        entry.setSupcfamount(new BigDecimal(0));
        entry.setLocalExchangeRate(xlaEntry.getLocalExchangeRate());
        entry.setMaincfassgrp(xlaEntry.getMaincfassgrp());
        entry.setMaincfitemID(xlaEntry.getMaincfitemID());
        entry.setOriCurrencyId(xlaEntry.getOriCurrencyId());
        entry.setPrice(xlaEntry.getPrice());
        entry.setQty(new BigDecimal(0));
        entry.setSourceBillNo(xlaEntry.getSrcBillno());
        entry.setSupcfitemID(xlaEntry.getSupcfitemID());
        entry.setUnitId(xlaEntry.getUnitId());
        entry.setLineTypeId(xlaEntry.getLineTypeId());
        entry.setMerge(xlaEntry.isNeedMerge());
    }

    /**
     * 智能批量按照分录数和超大单据拆分批次
     */
    public static Map<Long, List<List<Long>>> intelligentBatchTask(List<Long> ids, List<Long> bigEntryIds, int bigEntrySize) {
        // Maps each key returned by the query to its list of id batches.
        Map<Long, List<List<Long>>> splitData = new HashMap<>();
        // 如果当前批次为空则直接不需要后续合并拆分批次了
        if(ids.isEmpty()){
            return splitData;
        }
        // The query gives, per key, a list of ordinary ids and a list of ready-made batches, built
        // with bigEntrySize and bigEntryIds.
        Map<Long, Tuple<List<Long>, List<List<Long>>>> xlaBaseInfo = FahGroupMergeDataDao.queryXLABaseInfo(ids,bigEntrySize,bigEntryIds);
        // 如果当前批次中查询不到数据则直接不需要后续合并拆分批次了
        if(xlaBaseInfo.isEmpty()){
            return splitData;
        }
        xlaBaseInfo.entrySet().forEach(f -> {
            Long key = f.getKey();
            Tuple<List<Long>,List<List<Long>>> value = f.getValue();
            List<List<Long>> data = splitData.computeIfAbsent(key,v -> new ArrayList<>());
            // 按ID个数每1000条拆分为一个批次
            List<List<Long>> splitbatch = DapBuildVoucherCommonUtil.splitbatch(value.item1,1000);
            data.addAll(splitbatch);
            data.addAll(value.item2);
        });
        return splitData;
    }

    /**
     * 根据可合并的ids批次切割去除超过最大分录数对应的ids
     * @param entrySize K 原始业务分录id V 分录数
     * @param needMergeIds K 原始业务分录id V 合并后对应的原始业务分录id
     * @param maxSize 单一批次最大的分录数
     * @param updateParam 存储原始分录id对应的合并后分录id
     * @return
     */
    public static List<List<Long>> intelligentBatchTask(Map<Long, Integer> entrySize,
                                                        Map<Long, List<Long>> needMergeIds,
                                                        int maxSize, List<Object[]> updateParam) {
        List<List<Long>> result = new ArrayList<>();
        // 剔除ids
        Set<Long> needRemoveIds = new LinkedHashSet<>(8);
        // 超过最大分录数剔除
        Iterator<Map.Entry<Long, Integer>> iterator = entrySize.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<Long, Integer> entry = iterator.next();
            // Any original id with more than maxSize entries drops every merged group that
            // contains it; each check scans all groups.
            if(entry.getValue().intValue() > maxSize){
                needRemoveIds.addAll(needMergeIds.entrySet().stream()
                        .filter(f -> f.getValue().contains(entry.getKey()))
                        .map(m -> m.getKey())
                        .collect(Collectors.toList()));
            }
        }
        // Removed groups leave needMergeIds, which is the caller's map. Each member is written to
        // updateParam as a pair of merged id and original id.
        for(Long removeId : needRemoveIds){
            List<Long> value = needMergeIds.remove(removeId);
            value.forEach(f -> updateParam.add(new Object[]{removeId,f}));
        }
        // 已无需要按照批次硬拆分的
        if(needMergeIds.isEmpty()){
            return result;
        }
        // K 合并凭证分录id V 合并后分录数
        Map<Long,Integer> mergeEntrySize = new HashMap<>(needMergeIds.size());
        // Sums the entry counts of each remaining group's members, so every member id must be
        // present in entrySize.
        needMergeIds.entrySet().stream()
                .forEach(f -> {
                    int sum_entrysize = 0;
                    for(Long id : f.getValue()){
                        sum_entrysize += entrySize.get(id).intValue();
                    }
                    mergeEntrySize.put(f.getKey(),sum_entrysize);
                });

        // Groups are packed greedily in HashMap iteration order, which is unspecified, so batch
        // contents can differ between runs.
        int currSumSize = 0;
        List<Long> currBatchIds = new ArrayList<>();
        for(Map.Entry<Long,Integer> entrySet : mergeEntrySize.entrySet()){
            Long key = entrySet.getKey();
            int value = entrySet.getValue();
            // 合并后分录数超过最大分录数的2倍时单独作为一个批次
            if(value > 2 * maxSize){
                result.add(needMergeIds.get(key).stream()
                        .collect(Collectors.toList()));
                continue;
            }
            currSumSize += value;
            currBatchIds.addAll(needMergeIds.get(key));
            // Groups of 120 and 90 accumulate to 210, which exceeds 200, so their ids form one
            // batch and both counters reset.
            if(currSumSize > 2 * maxSize ){ // 累计分录数超过最大分录数的2倍时生成一个批次
                result.add(new ArrayList<>(currBatchIds));
                currSumSize = 0;
                currBatchIds.clear();
            }
        }
        return result;
    }

    /**
     * 将一对多产生的凭证转换为可合并的凭证对象
     * @param voucherResult
     * @param dataSource
     * @param context
     */
    public static void oneToMergeVoucher(List<FahGLVoucher> voucherResult, List<XLAVoucher> dataSource,
                                         GroupMergeDataContext context) {
        // An empty source leaves voucherResult untouched; otherwise one voucher is appended per
        // source voucher.
        if(dataSource.isEmpty()){
            return;
        }
        for(XLAVoucher data : dataSource){
            FahGLVoucher newVoucher = new FahGLVoucher();
            newVoucher.setAttachment(data.getAttachment());
            // Each voucher gets the fixed status "A" and, below, the source type "4". The modifier
            // and modify time mirror the creator and create time.
            newVoucher.setBillStatus("A");
            newVoucher.setBizDate(data.getBizDate());
            newVoucher.setBookedDate(data.getBookedDate());
            newVoucher.setBookId(data.getBookId());
            newVoucher.setBooktypeId(data.getBookTypeId());
            newVoucher.setCreateTime(data.getCreateTime());
            newVoucher.setCreatorId(data.getCreatorId());
            newVoucher.setCreditlocamount(data.getCreditlocamount());
            newVoucher.setDebitlocamount(data.getDebitlocamount());
            newVoucher.setDescription(data.getDescription());
            newVoucher.setId(data.getId());
            // The bill merge field becomes the voucher's merge key.
            newVoucher.setLocalcur(data.getLocalCurrencyId());newVoucher.setMergeKey(data.getBillMergeField());
            newVoucher.setModifierId(data.getCreatorId());
            newVoucher.setModifyTime(data.getCreateTime());
            newVoucher.setOrgId(data.getOrgId());
            newVoucher.setPeriodId(data.getPeriodId());
            newVoucher.setSourceBill(data.getSourceBillType());
            newVoucher.setSourceBillId(data.getSourceBillId());
            // The source system is resolved from the source bill type through the context's
            // bill-name map.
            newVoucher.setSourceSys(FahGenerateVoucherDataDao.getBizappByNum(data.getSourceBillType(),context.getBillNameAndsys()));
            newVoucher.setSourceType("4");
            newVoucher.setVchTypeId(data.getVchTypeId());
            newVoucher.setVdescription(data.getDescription());
            newVoucher.setSourcebillno(data.getSourceBillNo());
            // Parsing the int hash code through a string only widens it to long, so the group key
            // hash follows XLAVoucher.hashCode.
            newVoucher.setGrpKeyHashCode(Long.parseLong(String.valueOf(data.hashCode())));
            // 构造凭证分录信息
            List<FahGLVoucherEntry> entryRows = new ArrayList<>(data.getEntryRows().size());
            // Entries are copied field for field, amounts included, so the voucher-entry overload
            // of mergeFahVoucherEntry can merge them later.
            for(XLAVoucherEntry entry : data.getEntryRows()){
                FahGLVoucherEntry newEntry = new FahGLVoucherEntry();
                newEntry.setAccountId(entry.getAccountId());
                newEntry.setAssgrpId(entry.getAssgrpId());
                newEntry.setBusinessNum(entry.getBusinessnum());
                newEntry.setDcDirectory(entry.getDcDirectory());
                newEntry.setDescription(entry.getDescription());
                newEntry.setEntryId(entry.getEntryId());
                newEntry.setExpireDate(entry.getExpireDate());
                newEntry.setForgid(entry.getOrgId());
                newEntry.setFperiodid(entry.getPeriodId());
                // Unlike doFirstEntryMerge, the copied entry keeps its own id rather than the
                // head's id.
                newEntry.setId(entry.getId());
                newEntry.setLocalCredit(entry.getLocalCredit());
                newEntry.setLocalDebit(entry.getLocalDebit());
                newEntry.setLocalExchangeRate(entry.getLocalExchangeRate());
                newEntry.setMaincfamount(entry.getMaincfamount());
                newEntry.setMaincfassgrp(entry.getMaincfassgrp());
                newEntry.setMaincfitemID(entry.getMaincfitemID());
                newEntry.setOriCredit(entry.getOriCredit());
                newEntry.setOriCurrencyId(entry.getOriCurrencyId());
                newEntry.setOriDebit(entry.getOriDebit());
                newEntry.setPrice(entry.getPrice());
                newEntry.setQty(entry.getQty());
                newEntry.setSeq(entry.getSeq());
                newEntry.setSourceBillNo(entry.getSrcBillno());
                newEntry.setSupcfamount(entry.getSupcfamount());
                newEntry.setSupcfitemID(entry.getSupcfitemID());
                newEntry.setUnitId(entry.getUnitId());
                newEntry.setLineTypeId(entry.getLineTypeId());
                newEntry.setGrpKeyHash(Long.parseLong(String.valueOf(entry.hashCode())));
                entryRows.add(newEntry);
                // Each entry id is mapped to a set holding that same id, which gives the
                // voucher-entry merge the sets it later reads and re-keys.
                context.getTracker().getVchEntryIDAndXlaEntryIdMap().computeIfAbsent(newEntry.getEntryId(), v -> new HashSet<>()).add(entry.getEntryId());
            }
            newVoucher.setEntryRows(entryRows);
            voucherResult.add(newVoucher);
            // The voucher id likewise maps to a set holding the business voucher id, which is the
            // same value here.
            context.getTracker().getVoucherIdAndXlaIdMap().computeIfAbsent(newVoucher.getId(), v -> new HashSet<>()).add(data.getId());
        }
    }

}
