/*
 * Compares a set of accounting dimension ids with the dimension entries of one account in
 * bd_accountview, and returns the ids the account lacks.
 */
package kd.fi.ai.accsys;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目核算维度工具
 */
public class AcctAsstUtil {

    /**
     * 返回科目不再携带的核算维度
     * @param acctId 科目id
     * @param asstTypeIds 核算维度id
     * @return asstTypeIds 中不在科目核算维度分录里的 id
     */
    public static Set<Long> filterNotExistAsstTypeInAcct(Long acctId, Set<Long> asstTypeIds) {
        // Works on a copy, so the caller's set is not changed.
        Set<Long> notExist = new HashSet<>(asstTypeIds);
        // Each row is one dimension entry of the account; for input {1, 2, 3} and an account
        // carrying 2, the result is {1, 3}.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "asstentry.asstacttype",
                new QFilter("id", "=", acctId).toArray())) {
            notExist.remove(row.getLong("asstentry.asstacttype"));
        }
        return notExist;
    }
}
