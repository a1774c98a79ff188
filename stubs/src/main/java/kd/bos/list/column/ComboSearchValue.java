// Stand-in for the platform class: a search on a list column; as JSON, {"@type": "CompareSearchValue", ...} gives the compare search.
package kd.bos.list.column;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(seeAlso = CompareSearchValue.class)
public class ComboSearchValue {

    private String entityId;
    private ListColumnMeta listColumnMeta;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListColumnMeta getListColumnMeta() {
        return listColumnMeta;
    }

    public void setListColumnMeta(ListColumnMeta listColumnMeta) {
        this.listColumnMeta = listColumnMeta;
    }
}
