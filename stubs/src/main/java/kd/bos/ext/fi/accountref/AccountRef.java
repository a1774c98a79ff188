// Stand-in for the finance extension class returned by AccountTableRef.getAccountRef: the new account of each old account.
package kd.bos.ext.fi.accountref;

import java.util.Map;

public class AccountRef {

    private Map<Long, Long> oldAndNewAccountRef;

    public Map<Long, Long> getOldAndNewAccountRef() {
        return oldAndNewAccountRef;
    }

    public void setOldAndNewAccountRef(Map<Long, Long> oldAndNewAccountRef) {
        this.oldAndNewAccountRef = oldAndNewAccountRef;
    }
}
