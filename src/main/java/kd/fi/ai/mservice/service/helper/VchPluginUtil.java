/*
 * Assigns ids to built vouchers. Voucher ids and entry ids are drawn from the table sequences on
 * the given database route. Business vouchers are then linked to the id of the GL voucher they
 * finally ended up in, following the chain of merges. None of the three methods reads taskContext.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.BizVoucher;
import kd.fi.ai.mservice.builder.buildresult.BookTasksResult;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;

/**
 * Gives built vouchers their ids.
 */
public class VchPluginUtil {

    /**
     * Gives each voucher without an id a new one.
     */
    public static void setVoucherId(String dbRouteKey, List<IVoucher<?>> vouchers, String tableName, ISingleTaskContext taskContext) {
        List<IVoucher<?>> noId = new ArrayList<>();
        for (IVoucher<?> voucher : vouchers) {
            if (voucher.getId() == null || voucher.getId() == 0L) {
                noId.add(voucher);
            }
        }
        // One sequence call is sized to the vouchers lacking an id. For example, 3 of 5 vouchers
        // lacking an id get 3 new ids, handed out in list order.
        Long[] ids = new SequenceReader(DBRoute.of(dbRouteKey)).getSequences(new Long[noId.size()], tableName, noId.size());
        for (int i = 0; i < ids.length; i++) {
            noId.get(i).setId(ids[i]);
        }
    }

    /**
     * Numbers the entries of each voucher from 1 and gives them the voucher's id and new entry ids.
     */
    public static void setVoucherEntryId(String dbRouteKey, List<IVoucher<?>> vouchers, String entryTableName, ISingleTaskContext taskContext) {
        SequenceReader reader = new SequenceReader(DBRoute.of(dbRouteKey));
        for (IVoucher<?> voucher : vouchers) {
            List<? extends IVoucherEntry> rows = voucher.getEntryRows();
            // One sequence call per voucher covers all of its entries.
            Long[] entryIds = reader.getSequences(new Long[rows.size()], entryTableName, rows.size());
            for (int i = 0; i < rows.size(); i++) {
                // The entry takes the voucher's id, so voucher ids must already be set.
                rows.get(i).setId(voucher.getId());
                rows.get(i).setSeq(i + 1);
                rows.get(i).setEntryId(entryIds[i]);
            }
        }
    }

    /**
     * Gives each business voucher of the book result the id of the GL voucher it went into,
     * following the GL vouchers merged into others.
     */
    public static void setAllGLVoucherId(SingleTaskResult taskResult) {
        BookTasksResult bookResult = taskResult.getBookResult();
        // GL voucher ids keyed by each GL voucher's temporary guid.
        Map<String, Long> glIds = new HashMap<>();
        for (GLVoucher glVoucher : bookResult.getGlVouchers().values()) {
            glIds.put(glVoucher.getTmpGuid(), glVoucher.getId());
        }
        List<BizVoucher> bizVouchers = new ArrayList<>(bookResult.getNewBizVouchers().values());
        bizVouchers.addAll(bookResult.getHistBizVouchers().values());
        for (BizVoucher bizVoucher : bizVouchers) {
            String glGuid = bookResult.getBizGroupToGlMap().get(bizVoucher.getTmpGuid());
            // Follows the merge chain. For example, g1→g2, g2→g3, g3→g3 stops at g3; a guid that
            // maps to itself or is absent ends the walk.
            while (glGuid != null && bookResult.getGlGroupToGlMap().containsKey(glGuid) && !glGuid.equals(bookResult.getGlGroupToGlMap().get(glGuid))) {
                glGuid = bookResult.getGlGroupToGlMap().get(glGuid);
            }
            Long glId = glIds.get(glGuid);
            // A business voucher whose chain ends at no known GL voucher keeps its current GL
            // voucher id.
            if (glId != null) {
                bizVoucher.setGlVoucherId(glId);
            }
        }
    }
}
