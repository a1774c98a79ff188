/*
 * Turns the batch's source vouchers into gl_voucher data objects, gives each a generated number
 * and optionally cuts its business and booked dates to the day. The batch is saved through
 * SaveServiceHelper. The ids of the saved objects go into the context's saved-voucher set, which
 * GLPushVoucherDataService later submits. The batch list is then cleared.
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DateUtil;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.FahGenerateVoucherDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

/**
 * 【总账】转换gl_voucher数据
 *
 */
public class GLTransVoucherDataService extends AbstractVoucherDataPushService {

    private static final Log logger = LogFactory.getLog(GLTransVoucherDataService.class);

    public GLTransVoucherDataService(AbstractVoucherDataPushService next) {
        super(next);
    }

    public GLTransVoucherDataService() {

    }

    @Override
    public void doAction(ITaskVoucherPushContext context) {
        List<FahGLVoucher> currBatchSrcVoucher = context.getCurrBatchSrcVoucher();
        // An empty batch returns without touching the saved-voucher set.
        if (currBatchSrcVoucher.isEmpty()) {
            return;
        }
        //转换凭证
        List<DynamicObject> voucherCol = currBatchSrcVoucher.stream().map(m -> m.toGLVoucherDynamicObject("gl_voucher"))
                .collect(Collectors.toList());
        // 生成临时凭证号
        Map<Long, String> voucherno = FahGenerateVoucherDataDao.genVoucherno(voucherCol);
        // 是否对日期字段做“日清除” 操作; 默认true
        boolean dateTruncate = Boolean.parseBoolean(SysParamConfig.get(
                "fah.evt.GLTransVoucherDataService.dateTruncate", "true"));

        // Each voucher takes the number stored under its own id; an id absent from the map gets a
        // null billno.
        for (DynamicObject vch : voucherCol) {
            Long vid = vch.getLong("id");
            String billno = voucherno.get(vid);
            vch.set("billno", billno);
            // The parameter is read with Boolean.parseBoolean, so any value other than "true" in
            // any case turns truncation off.
            if (dateTruncate) {
                vch.set("bizdate", DateUtil.dateTruncate_YYYY_MM_DD(vch.getDate("bizdate")));
                vch.set("bookeddate", DateUtil.dateTruncate_YYYY_MM_DD(vch.getDate("bookeddate")));
            }
        }

        long start = System.currentTimeMillis();
        // Assigned only inside the transaction; a failed save rethrows, so the code below always
        // sees the returned array.
        Object[] vouchers = null;
        // 是否使用单独事务，默认true
        boolean useRequiresNew = Boolean.parseBoolean(SysParamConfig.get(
                "fah.evt.GLTransVoucherDataService.useRequiresNew", "true"));
        // The save runs in a new transaction unless useRequiresNew is false. A failure is logged,
        // rolled back and rethrown, so nothing after this block runs.
        try (TXHandle x = useRequiresNew ? TX.requiresNew() : TX.required()) {
            try {
                vouchers = SaveServiceHelper.save(voucherCol.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                logger.error("#handleOperation保存凭证进入数据库失败");
                logger.error(e);
                x.markRollback();
                throw e;
            }
        }

        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        // The head count is the number of returned vouchers; the line count sums the entries
        // collection of each.
        int vchHeadSaveSuccessCount = vouchers.length;
        int vchLineSaveSuccessCount = 0;

        for (Object voucher : vouchers) {
            DynamicObject vch = (DynamicObject) voucher;
            vchLineSaveSuccessCount += vch.getDynamicObjectCollection("entries").size();
            // Ids come from the returned saved objects, which the submit step uses.
            glContext.getHasSaveVoucherIds().add(vch.getLong("id"));
        }
        // Clearing the batch makes a later call with the same context return early at the empty
        // check.
        glContext.getCurrBatchSrcVoucher().clear();

        long end = System.currentTimeMillis();
        String saveTmpGlVoucherMsg = String.format("----FAH----saveTmpGlVoucher_SaveServiceHelper.save, useRequiresNew: %b, vchHeadSaveSuccessCount: %d, vchLineSaveSuccessCount: %d, cost: %d ms"
                , useRequiresNew, vchHeadSaveSuccessCount, vchLineSaveSuccessCount, end - start);
        addLogDetail(saveTmpGlVoucherMsg, logger, context);
    }

    @Override
    public void pollingTask(ITaskVoucherPushContext context) {
        // 不需要轮询
    }
}
