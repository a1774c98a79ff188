/*
 * Runs a reversal request. It takes the bills that pass the reversal check and copies their
 * eligible XLAs as negated reversal XLAs in a separate transaction. It then runs
 * VoucherGroupMergePushService for the request and checks that each reversal XLA got a GL voucher.
 * Finally, in another separate transaction, it deletes the events behind this request's XLAs and
 * rewrites the bills' voucher status. The result carries the number of checked bills.
 */
package kd.fi.v2.fah.task.maintask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.constant.enums.event.FahEventHeadStatusEnum;
import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.constant.enums.xla.FahXLALineField;
import kd.fi.v2.fah.dao.engine.reverse.ReverseBillDataTaskDaoImpl;
import kd.fi.v2.fah.event.mservice.service.VoucherGroupMergePushService;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.task.common.AbstractCommonDataWorkTask;
import kd.fi.v2.fah.task.common.ITaskStatusChangeListener;
import kd.fi.v2.fah.task.params.input.ReverseBillDataRootTaskInputParam;
import kd.fi.v2.fah.task.params.input.SubmitProcessBillDataRequestTaskInputParam;
import kd.fi.v2.fah.task.result.FahSimpleTaskResult;
import kd.fi.v2.fah.util.BuildEvtDataUtil;

/**
 * 冲销请求的根任务：可冲销单据每条已入总账、未冲销的XLA生成一条金额取反的冲销XLA（属于本请求，冲销状态为已冲销，关联原XLA），
 * 原XLA也标记为已冲销并关联冲销XLA；冲销XLA按冲销合并并推送总账。都生成总账凭证后删除这些单据的事件，并回写单据的凭证状态
 */
public class ProcessReverseDataRootTask extends AbstractCommonDataWorkTask<ReverseBillDataRootTaskInputParam, FahSimpleTaskResult> {

    /**
     * Subquery shared by the three deletes below; it selects the source events of all XLAs whose
     * frequestid is this request.
     */
    private static final String REVERSE_EVENTS = "select fsrceventid from t_fah_ae_headers where frequestid = ?";

    public ProcessReverseDataRootTask(ReverseBillDataRootTaskInputParam inputParam, ITaskStatusChangeListener listener) {
        super(inputParam, listener);
    }

    @Override
    protected FahSimpleTaskResult execute() {
        SubmitProcessBillDataRequestTaskInputParam request = inputParam.getRequestParam();
        Long requestId = request.getRequestId();
        // Only ids under the SUCCESS key of the check result go on to reversal.
        Set<Long> billIds = ReverseBillDataTaskDaoImpl.getCheckBillIds(new HashSet<>(request.getSrcIds()), requestId).get("SUCCESS");
        // With no passing bills nothing is copied, merged or checked, but the deletes and
        // write-back below still run with an empty bill set.
        if (!billIds.isEmpty()) {
            createReverseXLAData(request.getBillType(), billIds, requestId);
            // createReverseXLAData has already committed its rows in its own transaction when this
            // runs.
            new VoucherGroupMergePushService(requestId, EventReverseStatusEnum.REVERSED).doExecute();
            // A failure here throws before the event deletion and status write-back, and the
            // committed reversal XLAs stay in place.
            checkReverseGLVoucher(requestId);
        }
        // The deletes and write-back share one new transaction. Any RuntimeException marks it for
        // rollback and is rethrown, so events are removed only if the status write-back also
        // succeeds.
        try (TXHandle h = TX.requiresNew()) {
            try {
                Object[] param = {requestId};
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line where fid in (" + REVERSE_EVENTS + ")", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_line_err where fid in (" + REVERSE_EVENTS + ")", param);
                DB.execute(FAHCommonConstant.AI, "delete from t_fah_event_header where fid in (" + REVERSE_EVENTS + ")", param);
                // writeBackBillVchStatus derives each bill's status from the event headers left
                // after the deletes above, so it has to follow them.
                BuildEvtDataUtil.writeBackBillVchStatus(requestId, false, Collections.singletonMap(request.getBillType(), billIds),
                        FahEventGenOprEnum.REVERSE_GL_XLA_EVENT, null);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        // The count is the number of bills that passed the check, not the number of XLAs reversed.
        return new FahSimpleTaskResult(requestId, billIds.size());
    }

    /**
     * 复制单据已入总账、未冲销的XLA头与分录为冲销XLA，并标记原XLA
     */
    private static void createReverseXLAData(String billType, Set<Long> billIds, Long requestId) {
        String reversed = EventReverseStatusEnum.REVERSED.getCode();
        Date now = new Date();
        List<Object[]> heads = new ArrayList<>();
        List<Object[]> srcHeads = new ArrayList<>();
        Map<Long, Long> reverseIds = new HashMap<>();
        // An XLA is eligible when its reverse status is the default one and its fglstatus equals
        // the TEMPORARY_STORAGE code, so XLAs already reversed are skipped.
        try (DataSet dataSet = DB.queryDataSet("createReverseXLAData", FAHCommonConstant.AI, new SqlBuilder()
                .append("select fid from t_fah_ae_headers where fsrc_billtype = ? and freversestatus = ? and fglstatus = ? and", billType,
                        EventReverseStatusEnum.DEFAULT.getCode(), FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode()).appendIn("fsrc_billid", billIds))) {
            for (Row row : dataSet) {
                long id = DB.genLongId("t_fah_ae_headers");
                // 参数按列的顺序：fid, fcreatetime, freversestatus, frequestid；原XLA的id
                heads.add(new Object[]{id, now, reversed, requestId, row.getLong("fid")});
                // Parameters for marking the original XLA: reverse status, the id of its reversal
                // XLA, then its own id as the key.
                srcHeads.add(new Object[]{reversed, id, row.getLong("fid")});
                // Maps each original XLA id to its reversal XLA id, so the copied lines can point
                // at the new header.
                reverseIds.put(row.getLong("fid"), id);
            }
        }
        List<Object[]> lines = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet("createReverseXLAData", FAHCommonConstant.AI,
                new SqlBuilder().append("select fentryid, fid from t_fah_ae_lines where").appendIn("fid", reverseIds.keySet()))) {
            for (Row row : dataSet) {
                // Each copied line gets a new entry id and the reversal header's id. The source
                // entry id selects which line to copy.
                lines.add(new Object[]{DB.genLongId("t_fah_ae_lines"), reverseIds.get(row.getLong("fid")), row.getLong("fentryid")});
            }
        }
        // Columns follow FahXLAHeadField declaration order plus fstatus. headValues gives one
        // select expression per column in the same order, so the INSERT ... SELECT lines up.
        String headColumns = String.join(", ", CreateSqlBuilder.columns(FahXLAHeadField.values())) + ", fstatus";
        String headValues = Arrays.stream(FahXLAHeadField.values()).map(f -> {
            switch (f) {
                case FID: case FCREATETIME: case FREVERSESTATUS: case FREQUESTID:
                    return "?";
                // In the select against the original header, fid is the original's id, so the
                // reversal XLA's frelateid points back to its source.
                case FRELATEID:
                    return "fid";
                // Amount columns are negated in the copy, e.g. a debit of 100.00 becomes -100.00,
                // so the reversal offsets the original.
                case FLOC_DEBITAMT: case FLOC_CREDITAMT:
                    return "-" + f.name().toLowerCase();
                default:
                    return f.name().toLowerCase();
            }
        }).collect(Collectors.joining(", ")) + ", fstatus";
        String lineValues = Arrays.stream(FahXLALineField.values()).map(f -> {
            switch (f) {
                case FENTRYID: case FID:
                    return "?";
                // Line amounts, quantity and cash-flow amounts are negated the same way. Other
                // line columns are copied unchanged.
                case FORI_DEBIT: case FORI_CREDIT: case FLOCAL_DEBIT: case FLOCAL_CREDIT: case FQUANTITY: case FMAINCF_AMOUNT: case FSUPCF_AMOUNT:
                    return "-" + f.name().toLowerCase();
                default:
                    return f.name().toLowerCase();
            }
        }).collect(Collectors.joining(", "));
        // All three writes share one new transaction that commits apart from the caller's. Any
        // RuntimeException rolls them back together and is rethrown.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Each heads row fills the four placeholders and then the original fid in the
                // WHERE clause, so one reversal header is inserted per original XLA.
                DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_ae_headers (" + headColumns + ") select " + headValues
                        + " from t_fah_ae_headers where fid = ?", heads);
                DB.executeBatch(FAHCommonConstant.AI, "insert into t_fah_ae_lines (" + String.join(", ", CreateSqlBuilder.columns(FahXLALineField.values())) + ") select " + lineValues
                        + " from t_fah_ae_lines where fentryid = ?", lines);
                // Marks each original as reversed and links it to its reversal XLA, so the
                // frelateid links run both ways.
                DB.executeBatch(FAHCommonConstant.AI, "update t_fah_ae_headers set freversestatus = ?, frelateid = ? where fid = ?", srcHeads);
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 冲销XLA都应已生成总账凭证；否则带上生成报告中的信息报错
     */
    private static void checkReverseGLVoucher(Long requestId) {
        // An XLA counts as failed when its fglstatus is null or differs from the TEMPORARY_STORAGE
        // code. The query covers every XLA tagged with the request id.
        int failed = DB.query(FAHCommonConstant.AI, "select count(1) from t_fah_ae_headers where frequestid = ? and (fglstatus is null or fglstatus <> ?)",
                new Object[]{requestId, FahEventHeadStatusEnum.TEMPORARY_STORAGE.getCode()}, rs -> rs.next() ? rs.getInt(1) : 0);
        if (failed > 0) {
            // All report messages for the request are joined with newlines and appended after the
            // failure count in the error text.
            String messages = DB.query(FAHCommonConstant.AI, "select fmsg from t_fah_build_report where frequestid = ?", new Object[]{requestId}, rs -> {
                List<String> msgs = new ArrayList<>();
                while (rs.next()) {
                    msgs.add(rs.getString(1));
                }
                return String.join("\n", msgs);
            });
            throw new KDBizException(String.format(ResManager.loadKDString("%1$d 条冲销XLA未能生成总账凭证。%2$s", "ProcessReverseDataRootTask_0", "fi-ai-mservice"),
                    failed, messages));
        }
    }
}
