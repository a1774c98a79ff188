package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * The business dimension values of one voucher entry.
 */
public class BizAssitEntry {

    private List<BizAssit> bizAssits = new ArrayList<>();

    public List<BizAssit> getBizAssits() {
        return bizAssits;
    }

    public void setBizAssits(List<BizAssit> bizAssits) {
        this.bizAssits = bizAssits;
    }
}
