// Stand-in for the platform class: kd.bos.kdtx.sdk.check.TxCheckUtil.
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

public class TxCheckUtil {

    /**
     * The business ids whose distributed transaction is not finished: none, since the sessions of
     * this process finish their calls when they register them.
     */
    public static List<String> loadUnfinishedTx(String businessType, List<String> businessIds) {
        return new ArrayList<>();
    }
}
