/*
 * Shows the book's GL vouchers on a preview page instead of saving them. It reads the JSON array
 * cached under the scheme's page id in the distributed preview cache, appends each voucher as
 * JSON, and writes the array back.
 */
package kd.fi.ai.mservice.builder.singletaskaction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.SingleTaskResult;
import kd.fi.ai.mservice.builder.context.BuildVchContext;

/**
 * 凭证预览：把生成的总账凭证放到预览页面的缓存中（按页面标识），不保存
 */
public class PreviewVoucherAction extends AbstractSingleTaskAction {

    public PreviewVoucherAction(ISingleTaskContext taskContext, SingleTaskResult taskResult) {
        super(taskContext, taskResult);
    }

    @Override
    protected void DoAction() {
        super.DoAction();
        // The cast needs the run's context to be a BuildVchContext; any other context throws
        // ClassCastException.
        String pageId = ((BuildVchContext) context).getScheme().getPageId();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.PreviewVoucher);
        // The tasks of a run add their vouchers to each other's; a new run starts the page empty (GenerateVoucherProcess).
        String shown = cache.get(pageId);
        JSONArray vouchers = shown == null ? new JSONArray() : JSON.parseArray(shown);
        for (GLVoucher voucher : taskResult.getBookResult().getGlVouchers().values()) {
            vouchers.add(JSON.toJSON(voucher));
        }
        cache.put(pageId, vouchers.toJSONString());
        // The count covers every voucher on the page, including those added by earlier tasks of
        // the run.
        WriteInfoLog(String.format(ResManager.loadKDString("预览凭证%s张", "PreviewVoucherAction_0", "fi-ai-mservice"), vouchers.size()));
    }
}
