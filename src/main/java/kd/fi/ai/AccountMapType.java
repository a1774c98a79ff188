package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * An account mapping type (ai_accountmaptype): the fields whose values choose the account.
 */
public class AccountMapType {

    private Long id;
    private List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();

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
}
