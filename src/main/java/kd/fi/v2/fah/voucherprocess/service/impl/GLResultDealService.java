/*
 * Writes the final status of each xla row and event after the submit step, based on the flags and
 * the submit result left on the context. Vouchers excluded from pushing get their own status and
 * are removed from the rest. The remaining ids count as failed when allTaskStatus is false;
 * otherwise they are split by the submit's success pks.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.models.context.ITaskVoucherPushContext;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;

/**
 * 【总账】将接口表中自定义状态更新
 *
 */
public class GLResultDealService extends AbstractVoucherDataPushService {

    public GLResultDealService(AbstractVoucherDataPushService next) {
        super(next);
    }

    public GLResultDealService() {

    }

    @Override
    public void doAction(ITaskVoucherPushContext context) {
        GLTaskVoucherPushContext glContext = (GLTaskVoucherPushContext) context;
        // The list is a copy, so the removals below leave the context's own id list unchanged.
        List<Long> allDataIds = new ArrayList<>(context.getInterFaceTableIds());
        //接口表中自定义状态更新
        //凭证id与xlaId
        Map<Long, Set<Long>> voucherIdAndXlaIdMap = glContext.getTracker().getVoucherIdAndXlaIdMap();
        //不需要处理的异常数据默认处理
        if (!glContext.getNotPushVoucher().isEmpty()) {
            FahGroupMergeDataDao.notPushVoucherStatus(glContext.getNotPushVoucher(), voucherIdAndXlaIdMap);
            allDataIds.removeAll(glContext.getNotPushVoucher());
        }
        //如果全部没有生成成功则进来这里
        if (!glContext.isAllTaskStatus()) {
            // An empty success list marks every remaining id as failed.
            FahGroupMergeDataDao.changeXLAStatus(new ArrayList<>(), allDataIds, voucherIdAndXlaIdMap);
            FahGroupMergeDataDao.changeEventStatus(new ArrayList<>(), allDataIds, voucherIdAndXlaIdMap);
        } else {
            // Success pks are read as Long through toString.
            List<Long> succIds = context.getOpation().getSuccessPkIds().stream().map(m -> Long.parseLong(m.toString())).collect(Collectors.toList());
            List<Long> errorIds = new ArrayList<>(allDataIds);
            // For example, ids {1,2,3} with successes {2} give errors {1,3}.
            errorIds.removeAll(succIds);
            //如果凭证提交成功一部分失败则首先将xlaId状态一致处理
            FahGroupMergeDataDao.changeXLAStatus(succIds, errorIds, voucherIdAndXlaIdMap);
            FahGroupMergeDataDao.changeEventStatus(succIds, errorIds, voucherIdAndXlaIdMap);
        }
    }

    @Override
    public void pollingTask(ITaskVoucherPushContext context) {
        // 不需要轮询
    }
}
