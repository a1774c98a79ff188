/*
 * Merges a list of XLAVoucher records into one FahGLVoucher. The constructor seeds the target
 * header from the first source voucher. doMerge then sums local debit and credit across all
 * sources, groups every source entry row by a FahVoucherEntryGroupKey built from the merge rule,
 * and merges each group into one entry through VoucherDataProcessUtil. It drops all-zero entries
 * when the rule clears zero amounts. RebuildFieldHandle gathers creator, attachment, booked date
 * and business date across sources and overwrites those header fields only when it reports a
 * rebuild. The shared context tracker records which XLA ids fed the voucher and which vouchers are
 * not pushed.
 */
package kd.fi.v2.fah.voucherprocess.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.ai.util.BigdecimalUtil;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.event.mservice.context.GroupMergeDataContext;
import kd.fi.v2.fah.models.groupmerge.FahVoucherEntryGroupKey;
import kd.fi.v2.fah.models.groupmerge.GroupAndMergeRuleModel;
import kd.fi.v2.fah.models.groupmerge.RebuildFieldHandle;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.models.voucher.FahGLVoucherEntry;
import kd.fi.v2.fah.models.voucher.XLAVoucher;
import kd.fi.v2.fah.models.voucher.XLAVoucherEntry;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

public class SingleVoucherMergeTashService {

    private List<XLAVoucher> srcData;
    private GroupAndMergeRuleModel mergeModel;
    private FahGLVoucher targetVoucher;
    private GroupMergeDataContext context;

    public SingleVoucherMergeTashService(List<XLAVoucher> srcData,
                                         GroupAndMergeRuleModel mergeModel,
                                         GroupMergeDataContext context) {
        this.srcData = srcData;
        this.mergeModel = mergeModel;
        this.context = context;
        // Seeding runs here, so the header is filled before doMerge reads it.
        doFirstMerge();
    }

    public FahGLVoucher doMerge() {
        if (targetVoucher == null) {
            return null;
        }

        BigDecimal creditSum = new BigDecimal(0);
        BigDecimal debitSum = new BigDecimal(0);
        RebuildFieldHandle handle = new RebuildFieldHandle(mergeModel.getParam());

        Map<FahVoucherEntryGroupKey, List<XLAVoucherEntry>> groupEntryMap = new HashMap<>(16);

        // Header totals are summed from the source vouchers' header amounts, not from the merged
        // entries.
        for (XLAVoucher data : srcData) {
            creditSum = creditSum.add(data.getCreditlocamount());
            debitSum = debitSum.add(data.getDebitlocamount());
            handle.rebuildCreator(data.getCreatorId());
            handle.rebuildAttment(data.getAttachment(), data.getSourceBillId(), data.getSrcEventId());
            handle.rebuildBookedDate(data.getBookedDate(), data.getPeriodId());
            handle.rebuildBizDate(data.getBizDate(), data.getPeriodId());
            // Every source XLA id is mapped to the target id, which is the first source's id.
            context.getTracker().putVoucherIdAndXlaIdMap(targetVoucher.getId(), data.getId());
            List<XLAVoucherEntry> rows = data.getEntryRows();
            for (XLAVoucherEntry row : rows) {
                // Rows whose keys are equal under the merge rule share one list. HashMap iteration
                // order therefore decides the order of merged entries and their seq numbers.
                FahVoucherEntryGroupKey key = new FahVoucherEntryGroupKey(mergeModel, row);
                groupEntryMap.computeIfAbsent(key, v -> new ArrayList<>())
                        .add(row);
            }
        }

        List<FahGLVoucherEntry> entryRows = new ArrayList<>(16);
        int seq = 1;
        for (Map.Entry<FahVoucherEntryGroupKey, List<XLAVoucherEntry>> entrySet : groupEntryMap.entrySet()) {
            List<XLAVoucherEntry> mergeData = entrySet.getValue();
            FahGLVoucherEntry entry = VoucherDataProcessUtil.mergeFahVoucherEntry(mergeData, targetVoucher, mergeModel, context);
            // Stores the key's int hashCode widened to long, so a hash of -5 becomes -5L.
            entry.setGrpKeyHash(Long.parseLong(String.valueOf(entrySet.getKey().hashCode())));
            entry.setSeq(seq++);


            // An entry counts as zero when credit plus debit is zero and qty is zero. Credit 10
            // with debit -10 also sums to zero.
            if (BigdecimalUtil.isEquals(entry.getLocalCredit().add(entry.getLocalDebit()), BigDecimal.ZERO)
                    && BigdecimalUtil.isEquals(entry.getQty(), BigDecimal.ZERO)) {
                //借贷和数量都为0除非开启零金额不过账,否则都加入凭证
                if (!mergeModel.getIsClearZeroAmount()) {
                    entryRows.add(entry);
                } else {
                    // Gives the number back so kept entries stay consecutive: if group A is kept
                    // as 1 and B is dropped, C gets 2.
                    seq--;
                }
            } else {
                //借贷或数量不为0
                entryRows.add(entry);
            }

        }

        targetVoucher.setCreditlocamount(creditSum);
        targetVoucher.setDebitlocamount(debitSum);
        if (handle.isRebuildCreator()) {
            targetVoucher.setCreatorId(handle.getCreatorId());
        }
        if (handle.isRebuildattment()) {
            targetVoucher.setAttachment(handle.getAttachment());
        }
        if (handle.isRebuildBookedDate()) {
            targetVoucher.setBookedDate(handle.getBookedDate());
        }
        if (handle.isRebuildBizDate()) {
            targetVoucher.setBizDate(handle.getBizDate());
        }
        targetVoucher.setEntryRows(entryRows);

        // zeroPushGL is the inverse of isClearZeroAmount, so vouchers with zero clearing enabled
        // are recorded in the tracker as not pushed.
        if (!targetVoucher.getZeroPushGL()) {
            context.getTracker().putNotPushVoucherIds_maybe(targetVoucher.getId());
        }

        return targetVoucher;
    }

    private void doFirstMerge() {
        // Always creates the header, even for an empty source list; in that case no field,
        // including zeroPushGL, is copied.
        targetVoucher = new FahGLVoucher();

        if (srcData.isEmpty()) {
            return;
        }
        XLAVoucher vch = srcData.get(0);
        // Every header field comes from the first source only, and its id is reused as the merged
        // voucher id.
        targetVoucher.setId(vch.getId());
        targetVoucher.setBookId(vch.getBookId());
        targetVoucher.setBooktypeId(vch.getBookTypeId());
        targetVoucher.setOrgId(vch.getOrgId());
        targetVoucher.setPeriodId(vch.getPeriodId());

        targetVoucher.setVchTypeId(vch.getVchTypeId());
        targetVoucher.setLocalcur(vch.getLocalCurrencyId());

        // Bill status and source type are fixed codes for merged vouchers.
        targetVoucher.setBillStatus("A");
        targetVoucher.setDescription(vch.getDescription());
        targetVoucher.setVdescription(vch.getDescription());
        targetVoucher.setBizDate(vch.getBizDate());
        targetVoucher.setBookedDate(vch.getBookedDate());
        targetVoucher.setCreatorId(vch.getCreatorId());
        targetVoucher.setCreateTime(vch.getCreateTime());
        // Modifier and modify time start equal to creator and create time.
        targetVoucher.setModifierId(vch.getCreatorId());
        targetVoucher.setModifyTime(vch.getCreateTime());
        targetVoucher.setSourceBill(vch.getSourceBillType());
        targetVoucher.setSourceBillId(vch.getSourceBillId());
        // The source system is resolved from the source bill type through the context's
        // bill-name-to-system map.
        targetVoucher.setSourceSys(FahGenerateVoucherDataDao.getBizappByNum(vch.getSourceBillType(), context.getBillNameAndsys()));
        targetVoucher.setSourceType("4");
        targetVoucher.setMergeKey(vch.getBillMergeField());
        targetVoucher.setSourcebillno(vch.getSourceBillNo());

        // 零金额不过账,这里做一下转化
        targetVoucher.setZeroPushGL(!mergeModel.getIsClearZeroAmount());
    }

}
