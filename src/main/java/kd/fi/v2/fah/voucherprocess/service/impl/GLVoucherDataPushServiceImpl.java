/*
 * Drives one GL voucher push through two chains of services that share one
 * GLTaskVoucherPushContext. After checkContext passes, the generation chain (load, validate,
 * transform) calls each service's doPushData in order. It repeats these passes while the context's
 * nextBatchIds is not empty; VoucherDataLoadService.pollingTask is what removes processed ids from
 * that list. Once the list is empty, the push chain runs a single time, pushing the vouchers and
 * then handling the results. Each service call is timed and logged through addLogDetail.
 */
package kd.fi.v2.fah.voucherprocess.service.impl;

import java.util.LinkedList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.dao.FahGroupMergeDataDao;
import kd.fi.v2.fah.models.context.GLTaskVoucherPushContext;
import kd.fi.v2.fah.voucherprocess.service.AbstractVoucherDataPushService;
import kd.fi.v2.fah.voucherprocess.service.IVoucherDataPushService;

/**
 * GL算法推单
 */
public class GLVoucherDataPushServiceImpl implements IVoucherDataPushService {

    private final static Log log = LogFactory.getLog(GLVoucherDataPushServiceImpl.class);
    private final GLTaskVoucherPushContext context;

    public GLVoucherDataPushServiceImpl(GLTaskVoucherPushContext context){
        this.context = context;
    }
    @Override
    public void pushVoucher() {
        addLogDetail(getClass().getName() + ": pushVoucher start");
        // A failed context check ends the push before any service runs, so nothing is loaded or
        // pushed.
        if(!FahGroupMergeDataDao.checkContext(context)) {
            return;
        }
        if(context.getNextBatchIds().size() > 10000) {
        }
        long totalTime = System.currentTimeMillis();
        int totalServiceCnt = 0;
        // 引入责任链模式
        LinkedList<AbstractVoucherDataPushService> genDataExcuteChain = new LinkedList<>();
        genDataExcuteChain.add(new VoucherDataLoadService());
        genDataExcuteChain.add(new GLValidateVoucherDataService());
        // The transform step is chosen on each push from a system parameter; when the parameter is
        // unset, the default "false" selects GLTransVoucherDataService.
        if (Boolean.parseBoolean(SysParamConfig.get("fah.evt.GLTransVoucherDataService.version.new", "false"))) {
            genDataExcuteChain.add(new GLTransVoucherDataService2());
        } else {
            genDataExcuteChain.add(new GLTransVoucherDataService());
        }
        // Order within a pass matters: validation removes vouchers that the load step put into the
        // current batch before they are transformed.
        while(!context.getNextBatchIds().isEmpty()) {
            for(AbstractVoucherDataPushService service : genDataExcuteChain) {
                long serviceTime = System.currentTimeMillis();
                service.doPushData(context);
                // The counter spans both chains, so three generation passes followed by the push
                // chain give 3 x 3 + 2 = 11 in the final message.
                totalServiceCnt ++;
                String GenDataMsg = String.format("[GenData] Execute Service %s : timecost=%dms, ServiceCnt: %d", service.getClass().getSimpleName(), System.currentTimeMillis() - serviceTime, totalServiceCnt);
                addLogDetail(GenDataMsg);        
            }
        }
        LinkedList<AbstractVoucherDataPushService> pushDataExcuteChain = new LinkedList<>();
        pushDataExcuteChain.add(new GLPushVoucherDataService());
        pushDataExcuteChain.add(new GLResultDealService());
        for(AbstractVoucherDataPushService service : pushDataExcuteChain) {
            long serviceTime = System.currentTimeMillis();
            service.doPushData(context);
            totalServiceCnt ++;
            String PushDataMsg = String.format("[PushData] Execute Service %s : timecost=%dms, ServiceCnt: %d", service.getClass().getSimpleName(), System.currentTimeMillis() - serviceTime, totalServiceCnt);
            addLogDetail(PushDataMsg);        
        }
        String endMsg = String.format("Execute Service [%d]: Total TimeCost=%dms", totalServiceCnt, System.currentTimeMillis() - totalTime);
        addLogDetail(endMsg);
    }

    /**
     * 写入日志，并在有后台任务上下文时记录到任务明细
     */
    private void addLogDetail(String msg) {
       log.info(msg);
       if(null != context.getFahJobContext()) {
            context.getFahJobContext().getFahBgTaskLogger().addDetailEntry(msg);
        } 
    }
    
}
