// Stand-in for the platform class: the result of an operation: success, the ids it succeeded for, and one message per failed id.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;
    private String message;
    private boolean showMessage;
    private int billCount;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addSuccessPkId(Object pk) {
        successPkIds.add(pk);
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }
}
