// Stand-in for the platform class: the description of a list column; as JSON, {"@type": "VoucherNoColumnDesc", ...} gives the voucher number column.
package kd.bos.entity.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(seeAlso = VoucherNoColumnDesc.class)
public class AbstractColumnDesc {
}
