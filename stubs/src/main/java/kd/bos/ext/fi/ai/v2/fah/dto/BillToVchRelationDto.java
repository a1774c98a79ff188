// Stand-in for the finance extension class: bill-to-voucher relations, {bill id, voucher id} pairs by bill type.
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillToVchRelationDto {

    private Map<String, List<Long[]>> datas = new HashMap<>();

    public Map<String, List<Long[]>> getDatas() {
        return datas;
    }

    public void setDatas(Map<String, List<Long[]>> datas) {
        this.datas = datas;
    }
}
