package kd.fi.ai;

import java.util.LinkedHashMap;

/**
 * An assist dimension of a template item: its type (item class) and where its value comes from, a
 * dimension mapping (asstDimMapID), a directory (vchTplAgrssName names it; each line a condition
 * formula and the value formula taken when it holds) or a value formula (valueSource).
 */
public class AbstractVchTplItemMap {

    private String itemClass;
    private long asstDimMapID;
    private String itemName;
    private String itemNumber;
    private String valueSource;
    private String vchTplAgrssName;
    private LinkedHashMap<String, String> directory = new LinkedHashMap<>();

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

    public LinkedHashMap<String, String> getDirectory() {
        return directory;
    }

    public void setDirectory(LinkedHashMap<String, String> directory) {
        this.directory = directory;
    }
}
