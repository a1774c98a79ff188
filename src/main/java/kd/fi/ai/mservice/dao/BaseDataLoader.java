package kd.fi.ai.mservice.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.ai.AccountMapType;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AccountView;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.Currency;
import kd.fi.ai.ExchangeRate;
import kd.fi.ai.Period;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.util.ExchangeRateUtil;

/**
 * Loads base data for voucher building, each kind cached in the build context.
 */
public class BaseDataLoader {

    private static BuildVchContext cache(IBuildVchContext ctx) {
        return (BuildVchContext) ctx;
    }

    /**
     * Null when there is no such account.
     */
    public static AccountView loadAccount(IBuildVchContext ctx, long accountId) {
        return cache(ctx).getAccounts().computeIfAbsent(accountId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_accountview");
            if (row == null) {
                return null;
            }
            AccountView account = new AccountView();
            account.setId(id);
            account.setNumber(row.getString("number"));
            account.setLongNumber(row.getString("longnumber"));
            account.setAcctCurrency(row.getString("acctcurrency"));
            for (DynamicObject currency : row.getDynamicObjectCollection("currency")) {
                account.getAcctCurrencySet().add(currency.getLong("fbasedataid_id"));
            }
            account.setAccheck(row.getBoolean("accheck"));
            account.setBudgetType(row.getBoolean("isbudget"));
            account.setEnable(row.getBoolean("enable"));
            account.setIsqty(row.getBoolean("isqty"));
            account.setIssunyi(row.getBoolean("issunyi"));
            return account;
        });
    }

    /**
     * Null when there is no such currency.
     */
    public static Currency loadCurrency(IBuildVchContext ctx, long currencyId) {
        return cache(ctx).getCurrencys().computeIfAbsent(currencyId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_currency", "id,amtprecision,priceprecision");
            if (row == null) {
                return null;
            }
            Currency currency = new Currency();
            currency.setId(id);
            currency.setAmtprecision(row.getInt("amtprecision"));
            currency.setPriceprecision(row.getInt("priceprecision"));
            return currency;
        });
    }

    /**
     * The rate from one currency to another on a date: the rate of the table (bd_exrate) that took
     * effect last on or before the date and has not expired then, 1 between a currency and
     * itself, and null when the table has none.
     */
    public static ExchangeRate loadExchangeRateEntity(IBuildVchContext ctx, long exchangeTableId, long cyFromId, long cyToId, Date date) {
        String key = exchangeTableId + "|" + cyFromId + "|" + cyToId + "|" + date.getTime();
        return cache(ctx).getExchangeRateCache().computeIfAbsent(key, k -> {
            ExchangeRate rate = ExchangeRateUtil.getNewExchangeRateEntity(exchangeTableId, cyFromId, cyToId, date);
            return rate.getRate() == null ? null : rate;
        });
    }

    /**
     * Null when there is no such period.
     */
    public static Period loadPeriod(IBuildVchContext ctx, long periodId) {
        return cache(ctx).getPeriodCache().computeIfAbsent(periodId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_period", "id,name,begindate,enddate");
            if (row == null) {
                return null;
            }
            Period period = new Period();
            period.setId(id);
            period.setName(row.getString("name"));
            period.setBegindate(row.getDate("begindate"));
            period.setEnddate(row.getDate("enddate"));
            return period;
        });
    }

    /**
     * Null when there is no such cash flow item.
     */
    public static CashFlowItem loadCashflowItem(IBuildVchContext ctx, long itemId) {
        return cache(ctx).getCashflowItems().computeIfAbsent(itemId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "bd_cashflowitem", "id,number,direction");
            if (row == null) {
                return null;
            }
            CashFlowItem item = new CashFlowItem();
            item.setId(id);
            item.setNumber(row.getString("number"));
            item.setDirection(row.getString("direction"));
            return item;
        });
    }

    /**
     * Whether a base data has long numbers (a tree), cached in the task.
     */
    public static boolean entityHasLongNumber(ISingleTaskContext taskContext, String entity) {
        return taskContext.getTreeEntityMap().computeIfAbsent(entity,
                e -> EntityMetadataCache.getDataEntityType(e).getProperty("longnumber") != null);
    }

    public static DynamicObject loadOrg(ISingleTaskContext taskContext, Long orgId) {
        return orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "id,name");
    }

    /**
     * The accounting dimension type of the id; fails with the message of notFound when there is
     * none.
     */
    public static AsstactType loadAsstactType(IBuildVchContext ctx, String asstTypeId, Supplier<String> notFound) {
        AsstactType type = cache(ctx).getAsstTypesFromString().computeIfAbsent(asstTypeId,
                id -> toAsstactType(BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), "bd_asstacttype",
                        "id,name,flexfield,valuesource,valuetype,assistanttype"), false));
        if (type == null) {
            throw new DapException(notFound.get());
        }
        return type;
    }

    /**
     * The business dimension type of the id (ai_asstacttype), or null.
     */
    public static AsstactType loadBizAsstactType(IBuildVchContext ctx, Long asstTypeId) {
        return cache(ctx).getAsstBizTypes().computeIfAbsent(asstTypeId,
                id -> toAsstactType(BusinessDataServiceHelper.loadSingleFromCache(id, "ai_asstacttype",
                        "id,name,flexfield,valuesource,valuetype,percision,showformat"), true));
    }

    private static AsstactType toAsstactType(DynamicObject row, boolean biz) {
        if (row == null) {
            return null;
        }
        AsstactType type = new AsstactType();
        type.setId((Long) row.getPkValue());
        type.setName(row.getString("name"));
        type.setFlexField(row.getString("flexfield"));
        type.setValuesourceID(row.getString("valuesource"));
        type.setValueType(row.getString("valuetype"));
        if (biz) {
            type.setPercision(row.getInt("percision"));
            type.setShowformat(row.getString("showformat"));
        } else {
            long group = row.getLong("assistanttype");
            type.setAssistanttypeID(group == 0L ? null : group);
        }
        return type;
    }

    /**
     * A dimension mapping type (ai_asstdimmaptype) with its factor fields and mapping rows; the
     * factor values of a row are kept as JSON objects.
     */
    public static AsstDimMapType loadAsstdimmaptype(IBuildVchContext ctx, Long mapTypeId) {
        return cache(ctx).getAsstmaptypeCache().computeIfAbsent(mapTypeId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "ai_asstdimmaptype");
            if (row == null) {
                throw new DapException(String.format("ai_asstdimmaptype %s does not exist", id));
            }
            AsstDimMapType type = new AsstDimMapType();
            type.setId(id);
            String asstTypeId = String.valueOf(row.getDynamicObject("asstacttype").getPkValue());
            type.setAsstactType(loadAsstactType(ctx, asstTypeId, () -> String.format(ResManager.loadKDString(
                    "ID为“%1$s”的核算维度不存在。", "BaseDataLoader_0", "fi-ai-mservice"), asstTypeId)));
            type.fieldMapEntrys.addAll(loadFieldMapEntrys(row));
            for (DynamicObject line : row.getDynamicObjectCollection("mapentry")) {
                AsstDimMapTypeEntry entry = new AsstDimMapTypeEntry();
                entry.setMapIdData(toLongValues(line.getString("mapiddata")));
                entry.setMapData(toLongValues(line.getString("mapdata")));
                entry.setAsstid(line.getLong("asstid"));
                entry.setAsstdataid(line.getLong("asstdataid"));
                entry.setText(line.getString("text"));
                type.entrys.add(entry);
            }
            return type;
        });
    }

    /**
     * An account mapping type (ai_accountmaptype) with its factor fields and the account of each
     * mapping row.
     */
    public static AccountMapType loadAccountmaptype(ISingleTaskContext taskContext, Long mapTypeId) {
        return cache(taskContext.getBuildVchContext()).getAccountmaptypeCache().computeIfAbsent(mapTypeId, id -> {
            DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(id, "ai_accountmaptype");
            if (row == null) {
                throw new DapException(String.format("ai_accountmaptype %s does not exist", id));
            }
            AccountMapType type = new AccountMapType();
            type.setId(id);
            type.getFieldMapEntrys().addAll(loadFieldMapEntrys(row));
            for (DynamicObject line : row.getDynamicObjectCollection("mapentry")) {
                type.getAccounts().put(toLongValues(line.getString("mapiddata")), line.getLong("account"));
            }
            return type;
        });
    }

    private static List<AccountMapTypeFieldMapEntry> loadFieldMapEntrys(DynamicObject row) {
        List<AccountMapTypeFieldMapEntry> entrys = new ArrayList<>();
        for (DynamicObject line : row.getDynamicObjectCollection("fieldmapentry")) {
            AccountMapTypeFieldMapEntry entry = new AccountMapTypeFieldMapEntry();
            entry.setEntityid(line.getString("entityid"));
            entry.setFieldkey(line.getString("fieldkey"));
            entry.setDataType(line.getString("datatype"));
            entrys.add(entry);
        }
        return entrys;
    }

    private static Map<String, Object> toLongValues(String json) {
        Map<String, Object> values = new HashMap<>();
        if (json != null) {
            JSON.parseObject(json).forEach((k, v) -> values.put(k, v instanceof Number ? ((Number) v).longValue() : v));
        }
        return values;
    }

    /**
     * The id of the org's record of a base data whose master id is given: the record the org
     * created, else any record of that master; the master id itself when there is none.
     */
    public static Long getBaseDataByMasterId(String entity, long masterId, long orgId) {
        Long found = null;
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,createorg", new QFilter("masterid", "=", masterId).toArray())) {
            if (found == null || row.getLong("createorg") == orgId) {
                found = row.getLong("id");
            }
        }
        return found == null ? masterId : found;
    }

    /**
     * The master id of a base data value: the value is its id, or its number when it is text that
     * is not a number; of assistant data (asstTypeId given), only data of that group count. A base
     * data without master ids gives the value itself, one not found 0, and a null value null.
     */
    public static Object loadAcctItemMasterID(IBuildVchContext ctx, Object value, String entity, long orgId, Long asstTypeId) {
        if (value == null || entity == null) {
            return null;
        }
        String key = entity + "|" + orgId + "|" + asstTypeId + "|" + value;
        Map<String, Object> masterIds = ctx.getAcctItemMasterIDCache();
        if (!masterIds.containsKey(key)) {
            Object masterId = value;
            if (EntityMetadataCache.getDataEntityType(entity).getProperty("masterid") != null) {
                boolean byNumber = value instanceof String && !((String) value).matches("\\d+");
                QFilter filter = new QFilter(byNumber ? "number" : "id", "=", byNumber ? value : Long.valueOf(value.toString()));
                if (asstTypeId != null) {
                    filter.and(new QFilter("group", "=", asstTypeId));
                }
                DynamicObject row = QueryServiceHelper.queryOne(entity, "masterid", filter.toArray());
                masterId = row == null ? 0L : row.getLong("masterid");
            }
            masterIds.put(key, masterId);
        }
        return masterIds.get(key);
    }

    /**
     * Whether dimension values are cached by their raw values (the configuration "fi.ai.dap.v6015"
     * is "true") rather than by their ids.
     */
    public static boolean isV6015() {
        return "true".equalsIgnoreCase(ConfigurationUtil.getString("fi.ai.dap.v6015"));
    }

    /**
     * The values of a base data to be mapped: a base data object gives its id, any other value
     * stays.
     */
    public static Object loadBaseDataMappingData(IBuildVchContext ctx, Long mappingId, Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The combination of dimension values without the dimensions that have no value.
     */
    public static FlexEntireData checkFlexEntireData(FlexEntireData data) {
        data.getFlexDatas().removeIf(d -> d.getValue() == null || "".equals(d.getValue()));
        return data;
    }

    /**
     * The cash flow item preset on an entry's account for the item type ("1" main: the account's
     * maincfitem, "3" supplementary: its suppcfitem), as cached by batchLoadPresetCfItemID; 0 when
     * not cached.
     */
    public static Long loadPresetCfItemFromCache(IBuildVchContext ctx, long orgId, long accountId, long assgrpId, int dc, String itemType) {
        return cache(ctx).getPreCfItemCache().getOrDefault("" + orgId + accountId + assgrpId + dc + itemType, 0L);
    }

    /**
     * The cash flow items preset on the entries' accounts, by org, account, assist group, direction
     * and item type (the key of loadPresetCfItemFromCache); entries without one are left out.
     */
    public static Map<String, Long> batchLoadPresetCfItemID(IBuildVchContext ctx, long orgId, Long accountTableId, Set<PresetCashFlowItemParam> items) {
        Map<String, Long> itemIds = new HashMap<>();
        for (PresetCashFlowItemParam item : items) {
            DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(item.getAcctId(), "bd_accountview");
            long itemId = account == null ? 0L : account.getLong("1".equals(item.getItemType()) ? "maincfitem" : "suppcfitem");
            if (itemId != 0L) {
                itemIds.put("" + orgId + item.getAcctId() + item.getAssgrp() + item.getDc() + item.getItemType(), itemId);
            }
        }
        cache(ctx).getPreCfItemCache().putAll(itemIds);
        return itemIds;
    }
}
