package kd.fi.ai;

/**
 * One field of a mapping type: the entity it refers to, the field key and the data type ("0" base data).
 */
public class AccountMapTypeFieldMapEntry {

    private String entityid;
    private String fieldkey;
    private String dataType;

    public String getEntityid() {
        return entityid;
    }

    public void setEntityid(String entityid) {
        this.entityid = entityid;
    }

    public String getFieldkey() {
        return fieldkey;
    }

    public void setFieldkey(String fieldkey) {
        this.fieldkey = fieldkey;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
