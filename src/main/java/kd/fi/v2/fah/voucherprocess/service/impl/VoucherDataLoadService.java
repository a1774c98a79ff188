/*
 * Loads the next batch of voucher interface data into the shared GL context, capped by the
 * context's max size. After a pass, it removes that batch's voucher ids from nextBatchIds and then
 * refreshes the buffered batch data.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

public class VoucherDataLoadService extends AbstractVoucherDataPushService {

    public VoucherDataLoadService(AbstractVoucherDataPushService nextService) {
        super(nextService);
    }

    public VoucherDataLoadService() {
    }

    @Override
    public void doAction(ITaskVoucherPushContext context) { 
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        FahGroupMergeDataDao.loadFahVoucherIFData(context, glContext.getMaxSize());
    }

    @Override
    public void pollingTask(ITaskVoucherPushContext context) { 
        List<Long> hasDoneIds = context.getCurrBatchSrcVoucher().stream().map(m-> m.getId()).collect(Collectors.toList());
        // Shrinking nextBatchIds is what lets the generation loop in
        // GLVoucherDataPushServiceImpl.pushVoucher end.
        context.getNextBatchIds().removeAll(hasDoneIds);
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        glContext.refreshBufferBatchData(false);
    }
}
