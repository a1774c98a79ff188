package kd.fi.ai;

/**
 * An assist dimension of a template item: its type (item class), where its value comes from and an
 * optional dimension mapping.
 */
public class AbstractVchTplItemMap {

    private String itemClass;
    private long asstDimMapID;
    private String itemName;
    private String itemNumber;
    private String valueSource;
    private String vchTplAgrssName;
    private java.util.LinkedHashMap<String, String> directory = new java.util.LinkedHashMap<>();

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public long getAsstDimMapID() {
        return asstDimMapID;
    }

    public void setAsstDimMapID(long asstDimMapID) {
        this.asstDimMapID = asstDimMapID;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getValueSource() {
        return valueSource;
    }

    public void setValueSource(String valueSource) {
        this.valueSource = valueSource;
    }

    public String getVchTplAgrssName() {
        return vchTplAgrssName;
    }

    public void setVchTplAgrssName(String vchTplAgrssName) {
        this.vchTplAgrssName = vchTplAgrssName;
    }

    public java.util.LinkedHashMap<String, String> getDirectory() {
        return directory;
    }

    public void setDirectory(java.util.LinkedHashMap<String, String> directory) {
        this.directory = directory;
    }
}
