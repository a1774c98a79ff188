package kd.fi.ai.dap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.buildresult.IVoucher;

/**
 * Numbers built vouchers by the code rule of an entity.
 */
public class DapBillnoUtil {

    /**
     * Numbers business vouchers by the code rule of ai_bizvoucher.
     */
    public static void SetGLVoucherBillNo(List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        setGLVoucherBillNo("ai_bizvoucher", vouchers, taskContext);
    }

    /**
     * Gives each voucher without a number the next number of the entity's code rule for its org.
     */
    public static void setGLVoucherBillNo(String entity, List<IVoucher<?>> vouchers, ISingleTaskContext taskContext) {
        ICodeRuleService codeRule = ServiceFactory.getService(ICodeRuleService.class);
        for (IVoucher<?> voucher : vouchers) {
            if (StringUtils.isBlank(voucher.getNumber())) {
                voucher.setNumber(codeRule.getNumber(entity, voucher.toDynamicObjectVoucher(taskContext), String.valueOf(voucher.getOrgId())));
            }
        }
    }

    /**
     * The vouchers as objects of their entity, in the same order; voucherMap gets each voucher by
     * id.
     */
    public static List<DynamicObject> convertToDynamicObject(String entity, List<IVoucher<?>> vouchers, ISingleTaskContext taskContext,
            Map<Long, IVoucher> voucherMap) {
        List<DynamicObject> data = new ArrayList<>(vouchers.size());
        for (IVoucher<?> voucher : vouchers) {
            data.add(voucher.toDynamicObjectVoucher(taskContext));
            voucherMap.put(voucher.getId(), voucher);
        }
        return data;
    }
}
