/*
 * Read access shared by voucher push steps: the job context, the vouchers read in the current
 * batch, ids still to read, all interface table ids and the operation result.
 */
package kd.fi.v2.fah.models.context;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.v2.fah.job.IFahJobContext;
import kd.fi.v2.fah.models.voucher.FahGLVoucher;

/**
 * 推送凭证的上下文
 */
public interface ITaskVoucherPushContext {

    IFahJobContext getFahJobContext();

    List<FahGLVoucher> getCurrBatchSrcVoucher();

    List<Long> getNextBatchIds();

    List<Long> getInterFaceTableIds();

    OperationResult getOpation();
}
