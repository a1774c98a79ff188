package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DapBuildVoucherCommonUtil {

    /**
     * 描述: 把集合按批次大小拆分, 保持原有顺序
     */
    public static <T> List<Collection<T>> splitCollection(Collection<T> values, int batchSize) {
        List<Collection<T>> batches = new ArrayList<>(values.size() / batchSize + 1);
        List<T> batch = new ArrayList<>(Math.min(batchSize, values.size()));
        for (T value : values) {
            if (batch.size() == batchSize) {
                batches.add(batch);
                batch = new ArrayList<>(batchSize);
            }
            batch.add(value);
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }
}
