// Stand-in for the platform class: the voucher number column of a bill list: the operation whose vouchers it shows, or the bill field holding the voucher id.
package kd.bos.entity.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(typeName = "VoucherNoColumnDesc")
public class VoucherNoColumnDesc extends AbstractColumnDesc {

    private String operationKey;
    private String voucherFieldId;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getVoucherFieldId() {
        return voucherFieldId;
    }

    public void setVoucherFieldId(String voucherFieldId) {
        this.voucherFieldId = voucherFieldId;
    }
}
