package kd.fi.ai;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An account mapping type (ai_accountmaptype): the fields whose values choose the account, and
 * the account of each combination of their values.
 */
public class AccountMapType {

    private Long id;
    private List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
    /**
     * The values of the fields (field key to value id) to the account id.
     */
    private Map<Map<String, Object>, Long> accounts = new LinkedHashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<AccountMapTypeFieldMapEntry> getFieldMapEntrys() {
        return fieldMapEntrys;
    }

    public void setFieldMapEntrys(List<AccountMapTypeFieldMapEntry> fieldMapEntrys) {
        this.fieldMapEntrys = fieldMapEntrys;
    }

    public Map<Map<String, Object>, Long> getAccounts() {
        return accounts;
    }
}
