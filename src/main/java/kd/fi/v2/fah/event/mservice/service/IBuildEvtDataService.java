package kd.fi.v2.fah.event.mservice.service;

import java.util.Collection;

import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.job.FahJobContext;
import kd.fi.v2.fah.job.IFahJobContext;

/**
 * Description 生成事件单据数据
 */
public interface IBuildEvtDataService {

    /**
     * 生成事件单据数据
     *
     * @param param 入参
     * @param context 上下文
     */
    void buildEvtData(EventGenerateParam param,IFahJobContext context);

    /**
     * 生成事件单据数据
     *
     * @param evtHeadIds 需要执行的标识
     * @param requestId 请求ID
     * @param context 上下文
     */
    Collection<Long>  buildEvtLineByRequest(Collection<Long> evtHeadIds, Long requestId, FahJobContext context);

}
