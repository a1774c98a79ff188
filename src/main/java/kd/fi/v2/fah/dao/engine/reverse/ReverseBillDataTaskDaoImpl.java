/*
 * Serves reversal requests. getCheckBillIds splits a request's bills into those that can be
 * reversed and those that cannot. reBackCurrentTaskData undoes everything a request wrote inside
 * its own new transaction, ending with the reversal XLA themselves.
 */
package kd.fi.v2.fah.dao.engine.reverse;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventStageEnum;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 冲销请求的数据：可冲销的单据，回退请求写入的数据
 */
public class ReverseBillDataTaskDaoImpl {

    /**
     * 单据类型取自请求；有已入总账（跟踪状态 4）且未冲销的XLA的单据可冲销（SUCCESS），其余不可冲销（ERROR）
     */
    public static Map<String, Set<Long>> getCheckBillIds(Set<Long> billIds, Long requestId) {
        // A bill counts as SUCCESS if any of its tracker rows has TEMPORARY_STORAGE status, its
        // XLA is not reversed, and its bill type matches the request's.
        SqlBuilder sql = new SqlBuilder().append("select distinct t.fsrc_billid from t_fah_evt_tracker t, t_fah_ae_headers h, t_fah_request_task r"
                + " where h.fid = t.fxlaid and t.fstatus = ? and h.freversestatus = ? and r.fid = ? and t.fsrc_billtype = r.fbilltype and",
                FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode(), EventReverseStatusEnum.DEFAULT.getCode(), requestId).appendIn("t.fsrc_billid", billIds);
        Set<Long> success = new HashSet<>(FahGroupMergeDataDao.ids(sql));
        // ERROR is the rest of billIds, so the two sets split the input with no overlap.
        Set<Long> error = new HashSet<>(billIds);
        error.removeAll(success);
        Map<String, Set<Long>> result = new HashMap<>(2);
        result.put("SUCCESS", success);
        result.put("ERROR", error);
        return result;
    }

    /**
     * 回退请求写入的数据：删除冲销XLA的总账凭证、跟踪、凭证接口表数据及冲销XLA本身；原XLA恢复为未冲销，其事件恢复为已入总账
     */
    public static void reBackCurrentTaskData(Long requestId) {
        Object[] param = {requestId};
        // requiresNew runs the undo apart from the caller's transaction; any RuntimeException
        // marks it for rollback and is rethrown, so no partial undo is kept.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // GL vouchers are found through this request's interface heads, so they must be
                // deleted before those heads.
                List<Long> voucherIds = FahGroupMergeDataDao.ids(new SqlBuilder().append("select fid from t_gl_voucher where fid in (select fid from t_fah_vch_headers where frequestid = ?)", requestId));
                if (!voucherIds.isEmpty()) {
                    OperationServiceHelper.executeOperate("delete", "gl_voucher", voucherIds.toArray(), BuildVoucherUtils.createDeleteVoucherOpt());
                }
                // Tracker entries and voucher lines are deleted before their heads, because they
                // are found through those heads.
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_evt_trackerentry where fid in (select fid from t_fah_evt_tracker where frequestid = ?)", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_evt_tracker where frequestid = ?", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_vch_lines where fid in (select fid from t_fah_vch_headers where frequestid = ?)", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_vch_headers where frequestid = ?", param);
                // Event ids are read from this request's XLA while those XLA still exist.
                BuildEvtDataUtil.batchUpdateHeadStatus(new HashSet<>(FahGroupMergeDataDao.ids(new SqlBuilder().append("select fsrceventid from t_fah_ae_headers where frequestid = ?", requestId))),
                        FahEventStageEnum.CREATING_GL, FahEventHeadStatusEnum.TEMPORARY_STORAGE);
                // Original XLA are found through the reversal XLA's frelateid, so this runs before
                // the reversal heads are deleted; frelateid is reset to 0.
                DB.execute(FAHCommonConstant.AI, "update t_fah_ae_headers set freversestatus = ?, frelateid = 0 where fid in (select frelateid from t_fah_ae_headers where frequestid = ?)",
                        new Object[]{EventReverseStatusEnum.DEFAULT.getCode(), requestId});
                // Lines are deleted before heads, since they are found through this request's
                // heads.
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_lines where fid in (select fid from t_fah_ae_headers where frequestid = ?)", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_ae_headers where frequestid = ?", param);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
