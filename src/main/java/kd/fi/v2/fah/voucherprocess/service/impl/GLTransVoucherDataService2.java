/*
 * Does the same work as GLTransVoucherDataService, but writes the vouchers by batched SQL inserts
 * instead of the save service. Numbers are generated from the converted data objects. They and the
 * truncated dates are then written onto the source FahGLVoucher objects, because the insert rows
 * are built from those objects. Head and entry rows are inserted in one transaction. The source
 * ids are added to the context's saved-voucher set, and the batch list is cleared.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.util.DateUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.BaseFlexFieldDao;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.sqlbuilder.CreateSqlBuilder;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

/**
 * 【总账】转换gl_voucher数据
 *
 */
public class GLTransVoucherDataService2 extends AbstractVoucherDataPushService {

    private static final Log logger = LogFactory.getLog(GLTransVoucherDataService2.class);
    public GLTransVoucherDataService2(AbstractVoucherDataPushService next) {
        super(next);
    }

    public GLTransVoucherDataService2() {

    }

    @Override
    public void doAction(ITaskVoucherPushContext context) {
        if (context.getCurrBatchSrcVoucher().isEmpty()) {
            return;
        }
        //转化凭证
        List<DynamicObject> voucherCol = context.getCurrBatchSrcVoucher().stream()
                .map(m -> m.toGLVoucherDynamicObject("gl_voucher")).collect(Collectors.toList());
        // This is the same list the data objects were built from; the insert reads these source
        // objects, so they must receive the number and dates.
        List<FahGLVoucher> currBatchSrcVoucher = context.getCurrBatchSrcVoucher();

        // 生成凭证号
        Map<Long, String> voucherno = FahGenerateVoucherDataDao.genVoucherno(voucherCol);
        for (DynamicObject vch : voucherCol) {
            Long vid = vch.getLong("id");
            String billno = voucherno.get(vid);
            vch.set("billno", billno);
        }

        // 是否对日期字段做“日清除” 操作; 默认true
        boolean dateTruncate = Boolean.parseBoolean( SysParamConfig.get(
                "fah.evt.GLTransVoucherDataService.dateTruncate", "true"));

        // Each source voucher takes the number generated under its id, matching the key used for
        // the converted objects.
        for(FahGLVoucher fahGLVoucher : currBatchSrcVoucher){
            fahGLVoucher.setNumber(voucherno.get(fahGLVoucher.getId()));
            if (dateTruncate) {
                fahGLVoucher.setBizDate(DateUtil.dateTruncate_YYYY_MM_DD(fahGLVoucher.getBizDate()));
                fahGLVoucher.setBookedDate(DateUtil.dateTruncate_YYYY_MM_DD(fahGLVoucher.getBookedDate()));
            }

        }
        long start = System.currentTimeMillis();

        //准备好sql，批量保存凭证主表和分录
        BaseInsertSqlBuilder glVoucherHeadSqlBuilder = CreateSqlBuilder.createGlVoucherHead();
        // Both builders are filled for the whole batch before any insert runs.
        BaseInsertSqlBuilder glVoucherLineSqlBuilder = CreateSqlBuilder.createGLVoucherLine();

        for(FahGLVoucher voucher : currBatchSrcVoucher){
            voucher.appendVoucherData(glVoucherHeadSqlBuilder,null);
            // Each entry row of a voucher is appended to the line builder.
            voucher.getEntryRows().forEach(f -> f.appendVoucherData(glVoucherLineSqlBuilder));
        }

        // 是否使用单独事务，默认true
        boolean useRequiresNew = Boolean.parseBoolean(SysParamConfig.get(
                "fah.evt.GLTransVoucherDataService.useRequiresNew", "true"));
        // Both counts are assigned only inside the try; the catch rethrows, so they are always set
        // when logged.
        int vchHeadSaveSuccessCount;
        int vchLineSaveSuccessCount ;
        // Heads are inserted before lines in the same transaction, so a failed line insert also
        // rolls back the heads.
        try (TXHandle x = useRequiresNew ? TX.requiresNew() : TX.required()) {
            try {
                int[] headInsertResult = BaseFlexFieldDao.doInsert(glVoucherHeadSqlBuilder);
                int[] lineInsertResult = BaseFlexFieldDao.doInsert(glVoucherLineSqlBuilder);
                // Counts are the lengths of the returned arrays, not the sums of their values.
                vchHeadSaveSuccessCount = headInsertResult.length;
                vchLineSaveSuccessCount = lineInsertResult.length;
            } catch (Throwable e) {
                logger.error("#handleOperation save temp gl voucher err", e);
                x.markRollback();
                throw e;
            }
        }
        long end = System.currentTimeMillis();
        String saveTmpGlVoucherMsg = String.format("----FAH----saveTmpGlVoucher_sqlBuilder_insert, useRequiresNew: %b, vchHeadSaveSuccessCount: %d, vchLineSaveSuccessCount: %d, cost: %d ms"
                , useRequiresNew, vchHeadSaveSuccessCount, vchLineSaveSuccessCount, end - start);
        addLogDetail(saveTmpGlVoucherMsg,logger, context);

        //记录保存的凭证Id和删除临时分录对象。
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        // Ids come from the source vouchers, since the insert returns no saved objects.
        for(FahGLVoucher voucher: currBatchSrcVoucher){
            glContext.getHasSaveVoucherIds().add(voucher.getId());
        }
        // Clearing the batch makes a later call with the same context return early at the empty
        // check.
        glContext.getCurrBatchSrcVoucher().clear();
    }

    @Override
    public void pollingTask(ITaskVoucherPushContext context) {
        // 不需要轮询
    }
}
