/*
 * Turns ready accounting headers and lines into general ledger vouchers, and separately merges
 * ready data into vouchers and pushes them. In generateVoucher, the header rows are copied into
 * t_gl_voucher and the line rows into t_gl_voucherentry with INSERT ... SELECT. Header and line
 * fields are then updated, and all four batches share one transaction. After a successful commit,
 * the platform "save" operation runs on the new vouchers. Save errors are mapped back to event ids
 * in opResult, and vouchers that failed are deleted. generateMergeVoucher instead groups ready ids
 * by merge rule, merges each batch through a merge service, and then pushes the tracked vouchers
 * with a push service.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.mservice.util.BuildVoucherUtils;
import kd.fi.ai.service.IBuildVoucherService;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.constant.enums.event.EventReverseStatusEnum;
import kd.fi.v2.fah.models.context.FahVoucherTrackerContext;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;
import kd.fi.v2.fah.voucherprocess.service.VoucherDataProcessFactory;
import kd.fi.v2.fah.voucherprocess.util.VoucherDataProcessUtil;

public class BuildGLVoucherServiceImpl implements IBuildVoucherService {

    /**
     * Collects the outcome for the caller. generateVoucher replaces it with a fresh
     * OperationResult when it is null.
     */
    private OperationResult opResult;
    private static Log logger = LogFactory.getLog(BuildGLVoucherServiceImpl.class);

    /**
     * Copies only headers whose fstatus is '4'. The GL voucher reuses the header's fid, which is
     * why header ids later serve as the voucher ids for save, for delete and for the
     * headIdAndEventIdMap lookup.
     */
    private static final String INSERT_GL_VOUCHER_SQL = "INSERT INTO t_gl_voucher(fid,fbooktypeid,fbookid,forgid,fperiodid,ftypeid,fdescription,fbizdate,fbookeddate,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fattachments,fsourcebilltype,fsourcebillid,fdebitlocamount,fcreditlocamount,floccurrency)" +
            " select fid,fbooktypeid,fbookid,forgid,fperiodid,ftypeid,fdescription,fbizdate,fbookeddate,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fattachments,fsrc_billtype,fsrc_billid,floc_debitamt,floc_creditamt,floc_currencyid" +
            " from t_fah_ae_headers where fid = ? and fstatus = '4'";

    /**
     * Uses the same single-fid parameter rows as the header insert, so each header id copies all
     * of its lines.
     */
    private static final String INSERT_GL_VOUCHERENTRY_SQL = "INSERT INTO t_gl_voucherentry (fentryid,fid,faccountid,fcurrencyid,fmeasureunitid,fassgrpid,foriginaldebit,foriginalcredit,flocaldebit,flocalcredit,fquantity,fprice,fseq,fdescription,fmaincfitemid,fmaincfassgrpid,fsuppcfitemid,fsuppcfamount,fmaincfamount," +
            "fexpiredate,fbusinessnum,flocalexchangerate,fentrydc)" +
            " select fentryid,fid,faccountid,fcurrencyid,fmeasureunitid,fassgrpid,fori_debit,fori_credit,flocal_debit,flocal_credit,fquantity,fprice,fseq,fdescription,fmaincf_itemid,fmaincf_assgrpid,fsupcf_itemid,fsupcf_amount,fmaincf_amount,fexpire_date,fbusinessnum,flocal_exchangerate,fentrydc from t_fah_ae_lines where fid = ?";

    /**
     * Each parameter row must hold, in order: number, bill status, source type, source system,
     * description, main status, supplementary status and fid.
     */
    private static final String UPDATE_HEAD_SQL = "update t_gl_voucher set fnumber= ?,fbillstatus = ?,fsourcetype = ?,fsourcesys = ?,fvdescription = ?,fmainstatus=?,fsuppstatus= ?  where fid = ?";
    /**
     * Each parameter row must hold, in order: isdap flag, org id, period id and voucher fid.
     */
    private static final String UPDATE_LINE_SQL = "update t_gl_voucherentry set fisdap = ?,forgid = ?,fperiodid = ? where fid = ?";

    public BuildGLVoucherServiceImpl(OperationResult opResult) {
        this.opResult = opResult;
    }

    @Override
    public boolean generateVoucher(Set<Long> eventIds) {

        Boolean result = true;
        // An empty id set returns true without touching opResult or the database.
        if(eventIds.isEmpty()){
            return result;
        }
        if (opResult == null) {
            opResult = new OperationResult();
        }
        //预生成通用总账凭证号
        Map<Long, String> xlaHeadIdAndGLVoucherNo = FahGenerateVoucherDataDao.preGenGLVoucherBillno(eventIds);

        //获取所有xla凭证id
        List<Object[]> xlaHeadId = new ArrayList<>(eventIds.size());
        List<Object[]> xlaUpdateHead = new ArrayList<>(eventIds.size());
        List<Object[]> xlaUpdateLine = new ArrayList<>(eventIds.size());

        //key-value:headId,eventId;key:headId、value:eventId
        Map<Long, Long> headIdAndEventIdMap = new HashMap<>(eventIds.size());
        // The lists and map are passed in empty and read afterwards, so this call fills them. It
        // receives the pre-generated voucher numbers keyed by header id.
        FahGenerateVoucherDataDao.getXLAHeaderId(eventIds, xlaHeadId, xlaUpdateHead, xlaUpdateLine, headIdAndEventIdMap, xlaHeadIdAndGLVoucherNo);
        String errorMessage = null;
        // TX.required makes the four batches commit or roll back together. The inserts must run
        // before the updates, because the updates target the rows that the inserts create.
        try (TXHandle txHandle = TX.required()) {
            try {
                if(!xlaHeadId.isEmpty()){
                    DB.executeBatch(FAHCommonConstant.FI, INSERT_GL_VOUCHER_SQL, xlaHeadId);
                    DB.executeBatch(FAHCommonConstant.FI, INSERT_GL_VOUCHERENTRY_SQL, xlaHeadId);
                }
                if(!xlaUpdateHead.isEmpty()){
                    DB.executeBatch(FAHCommonConstant.FI, UPDATE_HEAD_SQL, xlaUpdateHead);
                }
                if(!xlaUpdateLine.isEmpty()){
                    DB.executeBatch(FAHCommonConstant.FI, UPDATE_LINE_SQL, xlaUpdateLine);
                }
            } catch (Exception bizEx) {
                // 回滚事务
                txHandle.markRollback();
                logger.info("--BuildGLVoucherServiceImpl--" + ExceptionUtils.getExceptionStackTraceMessage(bizEx));
                errorMessage = bizEx.getMessage();
            }
        }

        // On a failed batch the method returns false before calling save, so no voucher operation
        // runs.
        if (errorMessage != null) {
            opResult.setSuccess(false);
            opResult.setMessage(errorMessage);
            opResult.setShowMessage(true);
            // On failure, success ids that were already reported are cleared, and nothing is saved.
            opResult.getSuccessPkIds().clear();
            return false;
        }

        // Each header id is taken from element 0 of a parameter row and parsed through toString.
        // The Set drops any repeated id.
        Set<Long> ids = xlaHeadId.stream().map(o -> Long.parseLong(o[0].toString())).collect(Collectors.toSet());

        OperateOption option = OperateOption.create();
        option.setVariableValue("isdap", "true");
        option.setVariableValue("isFirstOperation", "true");

        //通用总账凭证保存操作
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "gl_voucher", ids.toArray(), option);
        // The caller's success ids are replaced by those of the save operation.
        opResult.setSuccessPkIds(saveResult.getSuccessPkIds());

        result = saveResult.isSuccess();
        Set<Object> failIds = new HashSet<>(eventIds.size());
        Set<Object> eids = new HashSet<>(eventIds.size());
        if (!result) {
            // Every failing voucher id goes into failIds for deletion, but only the first message
            // per event is reported, as a Warning keyed by the event id. Example: errors on
            // vouchers A and B of event 7 delete both A and B and add one warning for event 7.
            for (IOperateInfo op : saveResult.getAllErrorOrValidateInfo()) {
                Object pkValue = op.getPkValue();
                String message = op.getMessage();
                failIds.add(pkValue);
                Long eventId = headIdAndEventIdMap.get(pkValue);
                if (eids.contains(eventId)) {
                    continue;
                }
                eids.add(eventId);
                opResult.setSuccess(false);
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setLevel(ErrorLevel.Warning);
                errorInfo.setMessage(message);
                errorInfo.setTitle(ResManager.loadKDString("创建总账凭证", "BuildGLVoucherServiceImpl_0", "fi-ai-mservice", new Object[0]));
                errorInfo.setPkValue(eventId);
                opResult.addErrorInfo(errorInfo);
                opResult.setShowMessage(true);
            }
        }

        // The deletion runs outside the earlier transaction. The returned value remains the save
        // operation's success flag.
        if (!failIds.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "gl_voucher", failIds.toArray(),
                    BuildVoucherUtils.createDeleteVoucherOpt());
        }
        return result;
    }

    /**
     * Merges the ready XLA data among the given (status 4, not yet in GL) by their merge rules into
     * the voucher interface table and pushes the vouchers to the general ledger, as the request's
     * GL step does. The others are left as they are.
     */
    @Override
    public boolean generateMergeVoucher(Set<Long> xlaIds) {
        // The tracker gathers the voucher-id-to-xla-id mapping produced by the merges, which later
        // supplies the ids to push.
        FahVoucherTrackerContext tracker = new FahVoucherTrackerContext(0L);
        BuildVoucherReportInfoContext reportContext = new BuildVoucherReportInfoContext(0L, "", BuildVoucherReportInfoContext.ReportBuildType.GROUPMERGEVOUCHER);
        List<Long> bigEntryIds = new ArrayList<>();
        // Keeps only the given ids that match the READY_HEADS condition. Ids that are not ready
        // are never merged or pushed.
        List<Long> readyIds = FahGroupMergeDataDao.ids(new SqlBuilder().append("select fid" + FahGenerateVoucherDataDao.READY_HEADS).appendIn("fid", xlaIds));
        // Ready ids are grouped by merge rule into batches, and ids over the big-entry size are
        // listed in bigEntryIds. A batch that is just one such id is run with the big-entry flag
        // set.
        VoucherDataProcessUtil.intelligentBatchTask(readyIds, bigEntryIds, FahOptimizeControlPanel.getBigEntrySize())
                .forEach((mergeRuleId, batches) -> batches.forEach(batch -> VoucherDataProcessFactory.getVoucherMergeService(false, tracker,
                        batch.size() == 1 && bigEntryIds.contains(batch.get(0)), mergeRuleId, batch, reportContext, false).doMerge()));
        // Only vouchers recorded by the merges above are pushed, with the default reverse status
        // and the push size limit from FahOptimizeControlPanel.
        GLTaskVoucherPushContext context = new GLTaskVoucherPushContext(new ArrayList<>(tracker.getVoucherIdAndXlaIdMap().keySet()),
                EventReverseStatusEnum.DEFAULT, FahOptimizeControlPanel.putVoucherMaxSizeData(), null);
        context.setTracker(tracker);
        context.setReportContext(new BuildVoucherReportInfoContext(0L, "", BuildVoucherReportInfoContext.ReportBuildType.PUSHGLVOUCHER));
        VoucherDataProcessFactory.getVoucherPushService(context).pushVoucher();
        // True only when every push task reports success and the push operation result is
        // successful.
        return context.isAllTaskStatus() && context.getOpation().isSuccess();
    }
}
