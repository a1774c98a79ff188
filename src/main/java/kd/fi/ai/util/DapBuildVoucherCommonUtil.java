package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DapBuildVoucherCommonUtil {

    /**
     * 描述: 把列表按批次大小拆分, 保持原有顺序
     */
    public static <T> List<List<T>> splitbatch(List<T> list, int size) {
        return kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(list, size);
    }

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

    /**
     * 描述: 把集合按批次大小拆分, 保持原有顺序
     */
    public static List<Set<Long>> splitSet(Set<Long> values, int batchSize) {
        List<Set<Long>> batches = new ArrayList<>();
        for (Collection<Long> batch : splitCollection(values, batchSize)) {
            batches.add(new LinkedHashSet<>(batch));
        }
        return batches;
    }

    /**
     * Whether business vouchers are enabled for the system: the parameter "enablebizvoucher" of
     * t_ai_sysparam is "true" or "1".
     */
    public static boolean getEnableBizVoucherSystemParam() {
        String value = SysParamConfig.getFromDB("enablebizvoucher");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Whether an org enables business vouchers: its parameter "enablebizvoucher" of the app "ai"
     * (t_bas_appparam).
     */
    public static boolean getEnableBizVoucherSystemParam(Long orgId) {
        String value = GLUtil.getAppParam("ai", orgId, "enablebizvoucher");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
