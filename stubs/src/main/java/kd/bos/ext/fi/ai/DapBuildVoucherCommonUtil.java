// Stand-in for the finance extension class: list helpers of voucher building.
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

public class DapBuildVoucherCommonUtil {

    /** The list in consecutive parts of at most size elements. */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        List<List<T>> parts = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }
}
