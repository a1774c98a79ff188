/*
 * Holds one group's template entries in a list that starts empty; the getter returns that same
 * list, so changes through it reach the group.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of entries of a template.
 */
public class VchTplBizGroup {

    private List<VchTplEntry> vchEntrys = new ArrayList<>();

    public List<VchTplEntry> getVchEntrys() {
        return vchEntrys;
    }

    public void setVchEntrys(List<VchTplEntry> vchEntrys) {
        this.vchEntrys = vchEntrys;
    }
}
