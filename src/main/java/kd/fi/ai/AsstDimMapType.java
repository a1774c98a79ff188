package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension mapping type (ai_asstdimmaptype): the factor fields it is keyed by, its rows, and the
 * assist dimension type it gives a value of.
 */
public class AsstDimMapType {

    public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
    public List<AsstDimMapTypeEntry> entrys = new ArrayList<>();
    private Long id;
    private AsstactType asstactType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AsstactType getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(AsstactType asstactType) {
        this.asstactType = asstactType;
    }
}
