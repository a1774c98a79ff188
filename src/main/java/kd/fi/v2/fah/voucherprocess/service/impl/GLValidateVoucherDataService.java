/*
 * Filters the current batch of GL vouchers before they are transformed. A voucher is dropped when
 * its id is in the tracker's getNotPushVoucherIds_maybe list and it has no entry rows. The dropped
 * ids are handed to the context through setNotPushVoucher. The vouchers are removed in place from
 * the context's current batch list, so later services in the chain never see them. Polling does
 * nothing.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

public class GLValidateVoucherDataService extends AbstractVoucherDataPushService{

    public GLValidateVoucherDataService(AbstractVoucherDataPushService nextService) {
        super(nextService);
    }

    public GLValidateVoucherDataService() {
    }

    @Override
    public void doAction(ITaskVoucherPushContext context) {
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext)context;
        List<FahGLVoucher> currBatchSrcVoucher = glContext.getCurrBatchSrcVoucher();
        List<FahGLVoucher>  needRemoveVoucher = new ArrayList<>(currBatchSrcVoucher.size());
        List<Long> notPushVoucherIdsMaybe = glContext.getTracker().getNotPushVoucherIds_maybe();
        for(FahGLVoucher vch : currBatchSrcVoucher) {
            // Both conditions are required: a listed voucher that still has entry rows stays in
            // the batch.
            if(notPushVoucherIdsMaybe.contains(vch.getId()) && vch.getEntryRows().isEmpty()) {
                needRemoveVoucher.add(vch);
            }
        }
        if(!needRemoveVoucher.isEmpty()) {
            glContext.setNotPushVoucher(needRemoveVoucher.stream().map(m->m.getId()).collect(Collectors.toList()));
            currBatchSrcVoucher.removeAll(needRemoveVoucher);
        }
    }

    @Override
    public void pollingTask(ITaskVoucherPushContext context) {
        // NOP
    }
    
}
