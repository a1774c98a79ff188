// Stand-in for the platform interface: one message of an operation, about one data row.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
