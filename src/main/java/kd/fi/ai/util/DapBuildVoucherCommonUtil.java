package kd.fi.ai.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.ZeroAmountSysParamEnum;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.bd.util.data.IDataValueUtil;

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
        return new ArrayList<>(splitbatch(new ArrayList<>(values), batchSize));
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
        return IDataValueUtil.getBoolean(SysParamConfig.getFromDB("enablebizvoucher"));
    }

    /**
     * Whether an org enables business vouchers: its parameter "enablebizvoucher" of the app "ai"
     * (t_bas_appparam).
     */
    public static boolean getEnableBizVoucherSystemParam(Long orgId) {
        return IDataValueUtil.getBoolean(GLUtil.getAppParam("ai", orgId, "enablebizvoucher"));
    }

    /**
     * The field that holds the number of a bill of the entity: billno, else number, else its key.
     */
    public static String getBillNoFormBill(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (String field : new String[]{"billno", "number"}) {
            if (type.getProperty(field) != null) {
                return field;
            }
        }
        return type.getPrimaryKey().getName();
    }

    /**
     * The custom keys (ai_daptracker) of the vouchers built from the bills of the entity.
     */
    public static Set<String> getAllCustomKeyForTask(Set<Long> billIds, String entity) {
        Set<String> keys = new LinkedHashSet<>();
        QFilter filter = new QFilter("billtype", "=", entity).and(new QFilter("sourcebillid", "in", billIds));
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "customkey", filter.toArray())) {
            if (row.getString("customkey") != null && !row.getString("customkey").isEmpty()) {
                keys.add(row.getString("customkey"));
            }
        }
        return keys;
    }

    /**
     * Drops the entries whose local and original amounts are zero, unless the org parameter keeps
     * them always, or keeps those with a quantity.
     */
    public static void dealZeroAmountEntry(GLVoucher voucher, ZeroAmountSysParamEnum param) {
        if (param == ZeroAmountSysParamEnum.ALWAYS_GENERATE) {
            return;
        }
        voucher.getEntryRows().removeIf(e -> isZero(e.getLocalDebit()) && isZero(e.getLocalCredit())
                && isZero(e.getOriginalDebit()) && isZero(e.getOriginalCredit())
                && (param == ZeroAmountSysParamEnum.ALWAYS_NOT_GENERATE || isZero(e.getQuantity())));
    }

    private static boolean isZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
