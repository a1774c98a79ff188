// Stand-in for the finance extension interface: a service told when an org switches between account table versions.
package kd.bos.ext.fi.accountref;

import java.util.Date;

public interface IAccountTableRefService {

    void enable(long orgId, Date enableDate, AccountTableRef accountTableRef);

    void disable(long orgId, Date disableDate, AccountTableRef accountTableRef);

    CheckResult enableCheck(long orgId, Date enableDate, AccountTableRef accountTableRef);

    CheckResult disableCheck(long orgId, Date disableDate, AccountTableRef accountTableRef);
}
