/*
 * Validates and completes the head and line rows of an XLA insert batch before they are written,
 * flagging bad rows in place instead of dropping them. Rows are the Object[] parameter lists of
 * two BaseInsertSqlBuilder instances, and a line belongs to the head whose FID equals the line's
 * FID column. XLADataProcessing runs a fixed chain of steps. The chain remaps accounts and
 * cash-flow items to the ids valid for each head's organization, saves dimension values as flex
 * data and writes back their ids, derives cash-flow amounts, and adds line totals to the heads.
 * The account, cash-flow item and flex property caches in XLADataContext are filled by DAO lookups
 * and reused across steps. The other public checks each test one head buffer and report to
 * BuildVoucherReportInfoContext, and genBuildXLAResult finally sorts event ids into success and
 * failure sets by the "1" error flag.
 */
package kd.fi.v2.fah.event.mservice.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.flex.FlexService;
import kd.fi.v2.fah.constant.enums.xla.FahXLAHeadField;
import kd.fi.v2.fah.constant.enums.xla.FahXLALineField;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahCheckXLADataDao;
import kd.fi.v2.fah.event.mservice.context.SingleXLATaskContext;
import kd.fi.v2.fah.event.mservice.context.XLADataContext;
import kd.fi.v2.fah.models.xla.GenerateXLAErrorCode;
import kd.fi.v2.fah.models.xla.XLAAccount;
import kd.fi.v2.fah.models.xla.XLAAccountBook;
import kd.fi.v2.fah.models.xla.XLACashFlowItem;
import kd.fi.v2.fah.models.xla.XLAPeriod;
import kd.fi.v2.fah.sqlbuilder.ISqlParamBuffer;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;
import kd.fi.v2.fah.storage.impl.SupplementaryField;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

/**
 * XLA业务数据校验工具类
 */
public class XLABusinessDataCheckUtil {

    /**
     * 处理科目
     *
     * @return key:old account id value:new account id
     */
    public static Map<Long, Long> checkAndUpdateAccountData(Set<Long> acctountIds, Long orgId, Long acctTableId,
        Date bookedDate, Map<Long, String> errorMap) {
        // k old value v new value
        Map<Long, Long> result = new HashMap<>(acctountIds.size());

        // Any null or empty input returns an empty map without recording errors, so every account
        // of that group later gets the generic account-rule message rather than the not-in-org
        // one.
        if (acctountIds.isEmpty() || orgId == null || acctTableId == null || bookedDate == null) {
            return result;
        }
        // The DAO fills result in place with old id to new id for the accounts it finds under this
        // organization and account table; ids it does not find simply get no entry.
        FahCheckXLADataDao.loadAccountByOrgId(acctountIds, orgId, acctTableId, result);
        // 未加载到的科目视为不属于该核算组织，记录错误信息
        acctountIds.stream().filter(f -> !result.containsKey(f))
            .forEach(actId -> errorMap.put(actId, GenerateXLAErrorCode.XLA_LINE_ACCOUNT_NOTORG.getErrorMessage()));
        // Example: ids {100, 101} where the lookup maps only 100 to 200 give {100=200}, and
        // errorMap gets 101 with the not-in-org message.
        return result;
    }

    /**
     * 处理核算维度
     * 
     * @param asstInfoDatas 每项为 {科目或现金流量项目id, 维度值, 维度对象(回填), 单据行id}
     * @param idAndAccountMap key=科目id value=科目信息
     */
    public static Map<Long, Long> checkAndUpdateAsstData(List<Object[]> asstInfoDatas,
        Map<Long, XLAAccount> idAndAccountMap, Map<Long, XLACashFlowItem> idAndCashFlowItemMap,
        Map<String, FlexProperty> asstAndFlexProperty, Boolean isaccount, Map<Long, String> errorMap) {
        // key=单据行id value=维度id
        Map<Long, Long> result = new HashMap<>(asstInfoDatas.size());

        // Only ids missing from the cache map are queried, and the DAO adds them to that same map,
        // so the map held in the context grows across calls and later lookups by these ids hit it.
        if (isaccount) {
            Set<Long> query_accountIds = asstInfoDatas.stream().filter(f -> !idAndAccountMap.containsKey(f[0]))
                .map(m -> Long.parseLong(m[0].toString())).collect(Collectors.toSet());
            // 加载科目
            FahCheckXLADataDao.queryAccountInfo(query_accountIds, idAndAccountMap);
        } else {
            Set<Long> query_mainItemIds = asstInfoDatas.stream().filter(f -> !idAndCashFlowItemMap.containsKey(f[0]))
                .map(m -> Long.parseLong(m[0].toString())).collect(Collectors.toSet());
            // 加载现金流量项目
            FahCheckXLADataDao.queryMainItemInfo(query_mainItemIds, idAndCashFlowItemMap);
        }

        // Holds only the flex objects built for Map dimension values; this list is the batch saved
        // below.
        List<FlexEntireData> flexDataList = new ArrayList<>(asstInfoDatas.size());

        // 核算维度对象赋值

        for (Object[] param : asstInfoDatas) {
            Object accountId = param[0];
            Object asst = param[1];
            FlexEntireData flexEntireData = null;
            Set<String> flexNumber = new HashSet<>();
            Set<String> mustFlexNumber = new HashSet<>();
            // A row whose account or item was not loaded is skipped whole: it gets no flex object,
            // its slot 2 keeps the value the caller put there, and no must-fill error is raised
            // for it.
            if (isaccount) {
                XLAAccount xlaAccount = idAndAccountMap.get(accountId);
                if (xlaAccount == null) {
                    continue;
                }
                flexNumber = xlaAccount.getAssgrpFlexNumber();
                // Copied so that ticking off filled dimensions below does not change the account's
                // own required set.
                mustFlexNumber = new HashSet<>(xlaAccount.getMustNumber());
            } else {
                XLACashFlowItem xlaCashFlowItem = idAndCashFlowItemMap.get(accountId);
                if (xlaCashFlowItem == null) {
                    continue;
                }
                flexNumber = xlaCashFlowItem.getAssgrpFlexNumber();
                mustFlexNumber = new HashSet<>(xlaCashFlowItem.getMustNumber());
            }
            // A dimension value that is not a Map yields no flex object, so slot 2 becomes null
            // and every required dimension of the account counts as missing.
            if (asst instanceof Map) {
                flexEntireData = new FlexEntireData();
                Map<String, Object> asstMap = (Map<String, Object>)asst;
                List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(asstMap.size());
                for (Map.Entry<String, Object> entry : asstMap.entrySet()) {
                    String flexName = entry.getKey();
                    Object value = entry.getValue();
                    // 不存在、值为0、字符串为空、不存在这个核算维度  不录入
                    if (value == null || (value instanceof Long && ((Long)value) == 0L) || StringUtils.isBlank(value)
                        || !flexNumber.contains(flexName)) {
                        continue;
                    }
                    // Flex properties are cached by dimension name in the shared map, so each name
                    // is fetched from metadata at most once per context.
                    FlexProperty fp = null;
                    if (asstAndFlexProperty.containsKey(flexName)) {
                        fp = asstAndFlexProperty.get(flexName);
                    } else {
                        // 获得flexProperty
                        fp = FlexEntityMetaUtils.getFlexProperty(flexName);
                        asstAndFlexProperty.put(flexName, fp);
                    }

                    // 必录检查赋值
                    mustFlexNumber.remove(flexName);

                    FlexEntireData.FlexData flexData = null;

                    // A property whose value type equals "3" is stored as the string form of the
                    // value; any other type is parsed as a long, which throws
                    // NumberFormatException for non-numeric text.
                    Boolean isTextValue = "3".equals(fp.getValueType());
                    if (isTextValue) {
                        flexData = flexEntireData.new FlexData(fp, String.valueOf(value));
                        flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                    } else {
                        flexData = flexEntireData.new FlexData(fp, Long.parseLong(value.toString()));
                        flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                    }

                    flexDatas.add(flexData);
                }
                // An object whose values were all filtered out still goes into the save batch with
                // an empty list and is still put in the row's slot 2.
                flexEntireData.setFlexDatas(flexDatas);
                flexDataList.add(flexEntireData);
            }
            param[2] = flexEntireData;
            // The must-fill error is keyed by the line id in slot 3, the same key the caller uses
            // to read errors back.
            if (!mustFlexNumber.isEmpty()){
                errorMap.put(Long.parseLong(param[3].toString()), GenerateXLAErrorCode.XLA_LINE_ASSGRP_ISMUST.getErrorMessage());
            }
        }

        // The class lock lets only one thread of this JVM save flex data at a time; if the first
        // save throws, it is tried once more with the same list, and a second failure propagates
        // to the caller.
        synchronized (XLABusinessDataCheckUtil.class) {
            try {
                FlexService.batchSaveFlexData(2, flexDataList);
            }catch (Exception e){
                FlexService.batchSaveFlexData(2, flexDataList);
            }
        }

        // Ids are read from the same FlexEntireData objects that were handed to the save; rows
        // with a null slot 2 get no entry, and callers then write 0L.
        for (Object[] param : asstInfoDatas) {
            Object flexData = param[2];
            Long lineId = Long.parseLong(param[3].toString());
            if (flexData != null) {
                FlexEntireData flexEntireData = (FlexEntireData)flexData;
                result.put(lineId, flexEntireData.getId());
            }
        }
        return result;
    }

    /**
     * 处理科目和辅助核算业务数据
     *
     * @param xlaContext
     * @param xlaHeadData
     * @param xlaLineData
     */
    private static void processAccountAndAsstData(XLADataContext xlaContext, BaseInsertSqlBuilder xlaHeadData,
        BaseInsertSqlBuilder xlaLineData) {
        // Maps account book id to account table id; a head whose book is absent gets a null table
        // id.
        Map<Long, Long> bam = xlaContext.getBookIdAndAcctTableIdMap();
        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();
        // Only heads that own at least one line are prepared below; the rest are left untouched by
        // this step.
        Set<Object> headIds = sqlParams_line.stream().map(m -> m[FahXLALineField.FID.getReadIndex()])
            .filter(f -> f != null).collect(Collectors.toSet());

        // headId and head ground
        // key=单据头id value={业务组织id,业务日期,核算表id}
        Map<Long, SupplementaryField> cache_info = new HashMap<>(sqlParams_head.size());
        // Each head's org, booked date and table id are wrapped in a SupplementaryField that
        // serves as a map key, so heads with equal values share one account lookup.
        for (Object[] param_head : sqlParams_head) {
            if (headIds.contains(param_head[FahXLAHeadField.FID.getIndex()])) {
                long orgId = Long.parseLong(param_head[FahXLAHeadField.FORGID.getIndex()].toString());
                Date bookedDate = (Date)param_head[FahXLAHeadField.FBOOKEDDATE.getIndex()];
                Long acctTableId = bam.get(param_head[FahXLAHeadField.FBOOKID.getIndex()]);
                cache_info.put(Long.parseLong(param_head[FahXLAHeadField.FID.getIndex()].toString()),
                    new SupplementaryField(orgId, bookedDate, acctTableId));
            }

        }

        /**
         * 根据条件分组汇总
         */
        // 接上缓存 key=caache_info维度对象 values=科目id 有很多去重
        Map<SupplementaryField, Set<Long>> accountCacheMap = new HashMap<>(cache_info.size());
        // First pass: gather the distinct account ids per SupplementaryField group, so each group
        // needs a single DAO call.
        for (Object[] param_line : sqlParams_line) {
            SupplementaryField supplementaryField = cache_info.get(param_line[FahXLALineField.FID.getReadIndex()]);
            Object acctount = param_line[FahXLALineField.FACCOUNTID.getReadIndex()];
            // 没有会计科目/辅助核算就是空对象
            if (acctount != null && supplementaryField != null) {
                accountCacheMap.computeIfAbsent(supplementaryField, m -> new HashSet<>())
                    .add(Long.parseLong(acctount.toString()));
            } else {
                // 设置是否失败失败原因（错误）
                param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                // A line with no account, or with no head of its own, is flagged here. The next
                // pass then writes 0L into its account id.
                param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] =
                    GenerateXLAErrorCode.XLA_LINE_ACCOUNT_RULE.getErrorMessage();
            }
        }

        // 过滤数据获得科目信息
        Map<SupplementaryField, Map<Long, Long>> account_repMap = new HashMap<>(accountCacheMap.size());
        Map<SupplementaryField, Map<Long, String>> account_errorMap = new HashMap<>(accountCacheMap.size());

        // One lookup per group; its not-in-org errors are kept per group for the next pass.
        for (Map.Entry<SupplementaryField, Set<Long>> actMap : accountCacheMap.entrySet()) {
            SupplementaryField sf = actMap.getKey();
            Map<Long, String> errorMap = new HashMap<>();
            // 处理科目（判断是否是核算组织）
            Map<Long, Long> newAccountMap =
                checkAndUpdateAccountData(actMap.getValue(), sf.getOrgId(), sf.getAccountTableId(), sf.getBookDate(), errorMap);
            account_repMap.put(sf, newAccountMap);
            account_errorMap.put(sf, errorMap);
        }

        Map<Long, List<Object[]>> asstCacheMap = new HashMap<>(cache_info.size());

        // 回填科目，并按组织收集需要处理核算维度的行
        for (Object[] param_line : sqlParams_line) {
            Object headId = param_line[FahXLALineField.FID.getReadIndex()];
            SupplementaryField supplementaryField = cache_info.get(headId);
            // A line with no head info looks up the null key and gets an empty map, so it never
            // receives a new account id and ends in an else branch below.
            Map<Long, Long> actMap = account_repMap.computeIfAbsent(supplementaryField, m -> new HashMap<>());
            Map<Long, String> errorMap = account_errorMap.computeIfAbsent(supplementaryField, m -> new HashMap<>());

            Object acctount = param_line[FahXLALineField.FACCOUNTID.getReadIndex()];
            if (acctount != null) {
                Long newAccountId = actMap.get(acctount);
                String errorMessage = errorMap.get(acctount);
                // 表示这条科目是核算组织
                if (newAccountId != null) {
                    param_line[FahXLALineField.FACCOUNTID.getReadIndex()] = newAccountId;
                    // 这个对象就是算核算维度的依赖条件
                    Object[] asstInfo = new Object[] {newAccountId, param_line[FahXLALineField.FASSGRPID.getReadIndex()],
                        null, param_line[xlaLineData.getPK_Column_Index()]};
                    // Dimension rows are grouped by organization only, not by the whole
                    // SupplementaryField, so flex data is saved once per organization.
                    asstCacheMap.computeIfAbsent(supplementaryField.getOrgId(), m -> new LinkedList<>()).add(asstInfo);
                } else {
                    param_line[FahXLALineField.FACCOUNTID.getReadIndex()] = 0L;
                    param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                    // Prefers the group's specific error, such as not-in-org, and falls back to
                    // the generic account-rule message.
                    param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] =
                        errorMessage == null ? GenerateXLAErrorCode.XLA_LINE_ACCOUNT_RULE.getErrorMessage() : errorMessage;

                }
            } else {
                param_line[FahXLALineField.FACCOUNTID.getReadIndex()] = 0L;
            }
        }

        Map<Long, Map<Long, Long>> asst_repMap = new HashMap<>(asstCacheMap.size());
        Map<Long, Map<Long, String>> asst_errorMap = new HashMap<>(asstCacheMap.size());
        // 处理辅助核算
        for (Map.Entry<Long, List<Object[]>> asstMap : asstCacheMap.entrySet()) {
            Long orgId = asstMap.getKey();
            Map<Long, String> errorMap = new HashMap<>(asstCacheMap.size());
            // The cash-flow item map is passed empty because with isaccount true only the account
            // map is read; the account map is shared and gains the loaded accounts.
            asst_repMap.put(orgId, checkAndUpdateAsstData(asstMap.getValue(), xlaContext.getIdAndAccountMap(), new HashMap<>(),
                    xlaContext.getAsstAndFlexProperty(), true, errorMap));
            asst_errorMap.put(orgId, errorMap);
        }

        // 重新回塞维度信息，无论维度是否存在
        for (Object[] param_line : sqlParams_line) {
            Object headId = param_line[FahXLALineField.FID.getReadIndex()];
            SupplementaryField supplementaryField = cache_info.get(headId);
            // Lines without head info, or whose organization had no dimension rows, get empty maps
            // and so a 0L dimension id.
            Map<Long, Long> asstMap = supplementaryField != null
                ? (asst_repMap.get(supplementaryField.getOrgId()) != null ? asst_repMap.get(supplementaryField.getOrgId())
                    : new HashMap<>())
                : new HashMap<>();
            Map<Long, String> errorMap = supplementaryField != null
                ? (asst_errorMap.get(supplementaryField.getOrgId()) != null
                    ? asst_errorMap.get(supplementaryField.getOrgId()) : new HashMap<>())
                : new HashMap<>();
            Object lineId = param_line[xlaLineData.getPK_Column_Index()];
            Long assgrpId = asstMap.get(lineId);
            String errorMessage = errorMap.get(lineId);
            // The dimension column is always overwritten, with the saved flex id or 0L, so no raw
            // dimension value reaches the insert.
            if (assgrpId != null) {
                param_line[FahXLALineField.FASSGRPID.getReadIndex()] = assgrpId;
            } else {
                param_line[FahXLALineField.FASSGRPID.getReadIndex()] = 0L;
            }
            // Only must-fill errors are in this map; such a message replaces any account error
            // written earlier.
            if (StringUtils.isNotBlank(errorMessage)) {
                param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] = errorMessage;
            }

            // 校验是否是末级以及是否生效
            Object acctount = param_line[FahXLALineField.FACCOUNTID.getReadIndex()];
            // 科目为空或为0L时不校验
            if (acctount == null || Long.parseLong(acctount.toString()) == 0L) {
                continue;
            }
            // The map is keyed by the remapped account id and was filled during the dimension
            // step; an account that was not loaded skips the leaf and status checks.
            XLAAccount xlaAccount = xlaContext.getIdAndAccountMap().get(acctount);
            if (xlaAccount == null) {
                continue;
            }
            // When both checks fail, the status check runs second, so its message is the one left
            // on the line.
            if (!xlaAccount.getIsleaf()) {
                param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] =
                    GenerateXLAErrorCode.XLA_LINE_ACCOUNT_NOTLEAF.getErrorMessage();
            }
            if (!xlaAccount.getEnable()) {
                param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] =
                    GenerateXLAErrorCode.XLA_LINE_ACCOUNT_STATUS.getErrorMessage();
            }

        }
    }

    /**
     * Runs only the account/dimension step and the head sum step, without the item permission,
     * cash-flow and description steps of XLADataProcessing.
     */
    public static void checkAndUpdateXLAData(SingleXLATaskContext context) {
        XLADataContext xlaContext = context.getXlaContext();
        BaseInsertSqlBuilder xlaHeadData = context.getXLAHeadData();
        BaseInsertSqlBuilder xlaLineData = context.getXLALineData();

        processAccountAndAsstData(xlaContext, xlaHeadData, xlaLineData);
        processSumAmountData(xlaContext, xlaHeadData, xlaLineData);
    }

    /**
     * 处理单据头总借贷金额
     *
     * @param xlaContext
     * @param xlaHeadData
     * @param xlaLineData
     */
    private static void processSumAmountData(XLADataContext xlaContext, BaseInsertSqlBuilder xlaHeadData,
        BaseInsertSqlBuilder xlaLineData) {
        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();
        // Debit and credit totals of lines, keyed by their head id.
        Map<Long, BigDecimal> deMap = new HashMap<>(sqlParams_head.size());
        Map<Long, BigDecimal> crMap = new HashMap<>(sqlParams_head.size());
        for (Object[] param_line : sqlParams_line) {
            Object localDebit = param_line[FahXLALineField.FLOCAL_DEBIT.getReadIndex()];
            Object localCredit = param_line[FahXLALineField.FLOCAL_CREDIT.getReadIndex()];
            Object fid = param_line[FahXLALineField.FID.getReadIndex()];
            // A line missing either amount adds nothing to either total.
            if (fid == null || localDebit == null || localCredit == null) {
                continue;
            }
            Long id = Long.parseLong(fid.toString());
            BigDecimal de = deMap.computeIfAbsent(id, v -> new BigDecimal(0));
            BigDecimal cr = crMap.computeIfAbsent(id, v -> new BigDecimal(0));
            // Non-BigDecimal amounts are parsed from their text form, e.g. Long 3 becomes 3 and
            // Double 12.5 becomes 12.5.
            if (localDebit instanceof BigDecimal) {
                de = de.add((BigDecimal)localDebit);
            } else {
                de = de.add(new BigDecimal(localDebit.toString()));
            }
            if (localCredit instanceof BigDecimal) {
                cr = cr.add((BigDecimal)localCredit);
            } else {
                cr = cr.add(new BigDecimal(localCredit.toString()));
            }
            deMap.put(id, de);
            crMap.put(id, cr);
        }
        for (Object[] param_head : sqlParams_head) {
            Object fid = param_head[FahXLAHeadField.FID.getIndex()];
            if (fid == null) {
                continue;
            }
            Long id = Long.parseLong(fid.toString());
            BigDecimal de = deMap.get(id);
            BigDecimal cr = crMap.get(id);
            if (de == null || cr == null) {
                continue;
            }
            // Head amounts must already hold non-null BigDecimals; line totals are added to them,
            // not written over them. Example: lines (debit 100, credit 0) and (0, 60) on heads
            // starting at 0 give debit 100 and credit 60, so the head is flagged.
            BigDecimal locCredit = (BigDecimal)param_head[FahXLAHeadField.FLOC_CREDITAMT.getIndex()];
            BigDecimal locDebit = (BigDecimal)param_head[FahXLAHeadField.FLOC_DEBITAMT.getIndex()];
            locCredit = locCredit.add(cr);
            locDebit = locDebit.add(de);
            param_head[FahXLAHeadField.FLOC_CREDITAMT.getIndex()] = locCredit;
            param_head[FahXLAHeadField.FLOC_DEBITAMT.getIndex()] = locDebit;
            // compareTo ignores scale, so 100.0 and 100.00 count as balanced.
            if (locCredit.compareTo(locDebit) != 0) {
                param_head[FahXLAHeadField.FISERROR.getIndex()] = "1";
                param_head[FahXLAHeadField.FERRORMESSAGE.getIndex()] =
                    GenerateXLAErrorCode.XLA_HEAD_AMONTSUM_ERROR.getErrorMessage();
            }
        }

    }

    /**
     * Steps run in order and each depends on the ones before: account remapping fills the account
     * cache read later for profit-and-loss accounts, and item remapping writes the Long ids that
     * the cash-flow step casts.
     */
    public static void XLADataProcessing(final XLADataContext xlaContext, final BaseInsertSqlBuilder xlaHeadData,
        final BaseInsertSqlBuilder xlaLineData) {
        processAccountAndAsstData(xlaContext, xlaHeadData, xlaLineData);

        processAmountData(xlaContext, xlaHeadData, xlaLineData);

        // Must run before the cash-flow step, which casts item ids to Long and looks them up as
        // remapped ids.
        procecssOrgPermission(xlaContext, xlaHeadData, xlaLineData);

        processCashFlowAsstAndAmountData(xlaContext, xlaHeadData, xlaLineData);

        // Sums are taken after the other steps have written their results, and before the
        // description check.
        processSumAmountData(xlaContext, xlaHeadData, xlaLineData);

        // Runs last, so a blank description's message replaces any earlier error message on the
        // line.
        procecssFieldMustCheck(xlaContext, xlaHeadData, xlaLineData);

    }

    /**
     * 校验必录字段
     *
     * @param xlaContext
     * @param xlaHeadData
     * @param xlaLineData
     */
    private static void procecssFieldMustCheck(final XLADataContext xlaContext, final BaseInsertSqlBuilder xlaHeadData,
        final BaseInsertSqlBuilder xlaLineData) {
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();
        for (Object[] param_line : sqlParams_line) {
            Object desc = param_line[FahXLALineField.FDESCRIPTION.getReadIndex()];
            // A blank or null description is stored as an empty string and the line is flagged.
            if (StringUtils.isBlank(desc)){
                param_line[FahXLALineField.FDESCRIPTION.getReadIndex()] = "";
                param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] = GenerateXLAErrorCode.XLA_LINE_DESC_NULL.getErrorMessage();
            }
        }
    }

    /**
     * 权限校验
     * 
     * @param xlaContext
     * @param xlaHeadData
     * @param xlaLineData
     */
    private static void procecssOrgPermission(final XLADataContext xlaContext, final BaseInsertSqlBuilder xlaHeadData,
        final BaseInsertSqlBuilder xlaLineData) {
        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();

        Set<Object> headIds = sqlParams_line.stream().map(m -> m[FahXLALineField.FID.getReadIndex()])
            .filter(f -> f != null).collect(Collectors.toSet());
        // headId and head ground
        // key=单据头id value=业务组织id
        Map<Long, Long> cache_info = new HashMap<>(sqlParams_head.size());
        // Maps each head that owns lines to its organization id, parsed from the head row.
        for (Object[] param_head : sqlParams_head) {
            if (headIds.contains(param_head[FahXLAHeadField.FID.getIndex()])) {
                long orgId = Long.parseLong(param_head[FahXLAHeadField.FORGID.getIndex()].toString());
                cache_info.put(Long.parseLong(param_head[FahXLAHeadField.FID.getIndex()].toString()), orgId);
            }

        }

        // 组织id对应关系 - 项目id
        Map<Long, Set<Long>> orgAndItemMap = new HashMap<>(sqlParams_line.size());
        // Main and supplementary item ids go into one set per organization; a line whose head is
        // not mapped collects under a null key.
        for (Object[] param_line : sqlParams_line) {
            Long orgId = cache_info.get(param_line[FahXLALineField.FID.getReadIndex()]);
            Object mainItem = param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()];
            Object supItem = param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()];
            if (mainItem != null) {
                orgAndItemMap.computeIfAbsent(orgId, m -> new HashSet<>()).add(Long.parseLong(mainItem.toString()));
            }
            if (supItem != null) {
                orgAndItemMap.computeIfAbsent(orgId, m -> new HashSet<>()).add(Long.parseLong(supItem.toString()));
            }
        }

        // k old id v new id
        Map<Long, Map<Long, Long>> item_repMap = new HashMap<>(orgAndItemMap.size());
        for (Map.Entry<Long, Set<Long>> actMap : orgAndItemMap.entrySet()) {
            Long orgId = actMap.getKey();
            Map<Long, Long> newItemMap = new HashMap<>(actMap.getValue().size());
            // The DAO fills old item id to new item id for items it finds under the organization.
            FahCheckXLADataDao.loadItemByOrgId(actMap.getValue(), orgId, newItemMap);
            item_repMap.put(orgId, newItemMap);
        }

        for (Object[] param_line : sqlParams_line) {
            Object headId = param_line[FahXLALineField.FID.getReadIndex()];
            Long orgId = cache_info.get(headId);
            Map<Long, Long> itemMap = item_repMap.computeIfAbsent(orgId, m -> new HashMap<>());
            Object mainItem = param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()];
            Object supItem = param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()];
            // Lookups use the raw column values, so an item not found, or null, becomes 0L without
            // an error flag; only Long values are written back.
            Long new_mainItem = itemMap.get(mainItem);
            Long new_supItem = itemMap.get(supItem);
            if (new_mainItem != null) {
                param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()] = new_mainItem;
            } else {
                param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()] = 0L;
            }
            if (new_supItem != null) {
                param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()] = new_supItem;
            } else {
                param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()] = 0L;
            }
        }

    }

    /**
     * 处理现金流量主项、对应项和金额信息
     *
     * @param xlaContext
     * @param xlaHeadData
     * @param xlaLineData
     */
    private static void processCashFlowAsstAndAmountData(final XLADataContext xlaContext,
        final BaseInsertSqlBuilder xlaHeadData, final BaseInsertSqlBuilder xlaLineData) {
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();
        Map<Long, XLACashFlowItem> idAndCashFlowItemMap = xlaContext.getIdAndCashFlowItemMap();
        Map<Long, XLAAccount> idAndAccountMap = xlaContext.getIdAndAccountMap();

        /**
         * 查询核算维度等信息返回
         */
        List<Object[]> AssgrpList = new ArrayList<>(sqlParams_line.size());
        // Lines without a head id are left out; each row is {main item id, main item dimension
        // value, empty flex slot, line primary key}.
        for (Object[] param_line : sqlParams_line) {
            if (param_line[FahXLALineField.FID.getReadIndex()] != null) {
                AssgrpList.add(new Object[] {param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()],
                    param_line[FahXLALineField.FMAINCF_ASSGRPID.getReadIndex()], null,
                    param_line[xlaLineData.getPK_Column_Index()]});
            }
        }

        Map<Long, String> errorMap = new HashMap<>(AssgrpList.size());
        // With isaccount false, missing cash-flow items are loaded into the context map and the
        // main item dimension values are saved; the result is keyed by line primary key.
        Map<Long, Long> lineIdAndAssgrpIdMap =
            checkAndUpdateAsstData(AssgrpList, idAndAccountMap, idAndCashFlowItemMap, xlaContext.getAsstAndFlexProperty(),
                false, errorMap);

        for (Object[] param_line : sqlParams_line) {
            if (param_line[FahXLALineField.FID.getReadIndex()] != null) {
                Object lineId = param_line[xlaLineData.getPK_Column_Index()];
                // A required dimension of the main item left empty flags the line.
                if (StringUtils.isNotBlank(errorMap.get(lineId))) {
                    param_line[FahXLALineField.FISERROR.getReadIndex()] = "1";
                    param_line[FahXLALineField.FERRORMESSAGE.getReadIndex()] = errorMap.get(lineId);
                }
                Object accountId = param_line[FahXLALineField.FACCOUNTID.getReadIndex()];
                Object mainItem = param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()];
                Object supItem = param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()];
                // A null or 0L main item zeroes the main amount, dimension and item id.
                if (mainItem == null || ((Long)mainItem) == 0L) {
                    param_line[FahXLALineField.FMAINCF_AMOUNT.getReadIndex()] = new BigDecimal(0);
                    param_line[FahXLALineField.FMAINCF_ASSGRPID.getReadIndex()] = 0L;
                    param_line[FahXLALineField.FMAINCF_ITEMID.getReadIndex()] = 0L;
                } else {
                    // The local amounts must already be BigDecimal here, since they are cast and
                    // not parsed.
                    BigDecimal cr = (BigDecimal)param_line[FahXLALineField.FLOCAL_CREDIT.getReadIndex()];
                    BigDecimal de = (BigDecimal)param_line[FahXLALineField.FLOCAL_DEBIT.getReadIndex()];
                    String dc = (String)param_line[FahXLALineField.FENTRYDC.getReadIndex()];
                    XLACashFlowItem cfi = idAndCashFlowItemMap.get(mainItem);
                    // With the item not loaded, the amount and dimension are zeroed, and the
                    // continue moves to the next line, so the supplementary item columns of this
                    // line are left as they are.
                    if (cfi == null) {
                        param_line[FahXLALineField.FMAINCF_AMOUNT.getReadIndex()] = new BigDecimal(0);
                        param_line[FahXLALineField.FMAINCF_ASSGRPID.getReadIndex()] = 0L;
                        continue;
                    }
                    // Example: entry direction "1" with debit 100 and item direction "o" gives
                    // -100 times -1 = 100; another direction with credit 50 and item direction not
                    // "o" gives 50.
                    BigDecimal cfDC = "o".equals(cfi.getDirection()) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                    BigDecimal mainfcamount = BigDecimal.ZERO;
                    if (dc.equals("1")) {
                        mainfcamount = de.negate().multiply(cfDC);
                    } else {
                        mainfcamount = cr.multiply(cfDC);
                    }
                    // 0L when no flex object was saved for this line.
                    Long assgrpId = lineIdAndAssgrpIdMap.get(lineId) != null ? lineIdAndAssgrpIdMap.get(lineId) : 0L;

                    param_line[FahXLALineField.FMAINCF_AMOUNT.getReadIndex()] = mainfcamount;
                    param_line[FahXLALineField.FMAINCF_ASSGRPID.getReadIndex()] = assgrpId;
                }

                if (supItem == null || ((Long)supItem) == 0L) {
                    param_line[FahXLALineField.FSUPCF_ITEMID.getReadIndex()] = 0L;
                    param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = new BigDecimal(0);
                } else {
                    // 损益类
                    XLAAccount xlaAccount = idAndAccountMap.get(accountId);
                    // With the account not loaded, the supplementary amount is zeroed and the line
                    // ends here.
                    if (xlaAccount == null) {
                        param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = new BigDecimal(0);
                        continue;
                    }
                    BigDecimal cr = (BigDecimal)param_line[FahXLALineField.FLOCAL_CREDIT.getReadIndex()];
                    BigDecimal de = (BigDecimal)param_line[FahXLALineField.FLOCAL_DEBIT.getReadIndex()];
                    // Profit-and-loss accounts take debit minus credit, e.g. debit 80 and credit
                    // 30 give 50, ahead of any main item rule.
                    if (xlaAccount.isProfitAndLoss()) {
                        BigDecimal supCfAmount = de.subtract(cr);
                        param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = supCfAmount;
                        continue;
                    }
                    // mainItem holds the value read before the column was rewritten, so a null
                    // main item still reads as null here.
                    if (mainItem == null || ((Long)mainItem) == 0L) {
                        BigDecimal supCfAmount = cr.subtract(de);
                        param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = supCfAmount;
                        continue;

                    } else {
                        XLACashFlowItem cfi = idAndCashFlowItemMap.get(mainItem);
                        if (cfi == null) {
                            BigDecimal supCfAmount = cr.subtract(de);
                            param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = supCfAmount;
                            continue;
                        }
                        // The main amount was written in this same iteration, in the main item
                        // branch above.
                        BigDecimal maincfAmount = (BigDecimal)param_line[FahXLALineField.FMAINCF_AMOUNT.getReadIndex()];
                        // Example: main amount 100 with main item direction "o" gives -100;
                        // otherwise it stays 100.
                        BigDecimal supCfAmount = "o".equals(cfi.getDirection()) ? maincfAmount.negate() : maincfAmount;
                        param_line[FahXLALineField.FSUPCF_AMOUNT.getReadIndex()] = supCfAmount;
                        continue;

                    }
                }
            }
        }

    }

    private static void processAmountData(final XLADataContext xlaContext, final BaseInsertSqlBuilder xlaHeadData,
        final BaseInsertSqlBuilder xlaLineData) {
        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();

        Set<Object> headIds = sqlParams_line.stream().map(m -> m[FahXLALineField.FID.getReadIndex()])
            .filter(f -> f != null).collect(Collectors.toSet());
        // headId and head ground
        // key=单据头id value=本位币id
        Map<Long, Long> headIdAndCurrencyIdMap = new HashMap<>(sqlParams_head.size());
        // Only heads that own lines are mapped; the local currency column is parsed as a long, so
        // it must hold a numeric value.
        for (Object[] param_head : sqlParams_head) {
            if (headIds.contains(param_head[FahXLAHeadField.FID.getIndex()])) {
                headIdAndCurrencyIdMap.put(Long.parseLong(param_head[FahXLAHeadField.FID.getIndex()].toString()),
                    Long.parseLong(param_head[FahXLAHeadField.FLOC_CURRENCYID.getIndex()].toString()));
            }
        }

        for (Object[] param_line : sqlParams_line) {
            Object headId = param_line[FahXLALineField.FID.getReadIndex()];
            Long currencyId = headIdAndCurrencyIdMap.get(headId);
        }
    }

    /**
     * Returns false and reports the account purpose error for every given event id when the id is
     * 0 or when the thread-cached lookup does not find it.
     */
    public static Boolean checkAcctPurpData(final Long accountPurposeId,
        final BuildVoucherReportInfoContext reportContext, final Set<Long> eventIds) {
        if (accountPurposeId == 0L) {
            reportContext.genBatchErrorMessage(eventIds, GenerateXLAErrorCode.XLA_ACCTPURP_ERROR_STATUS);
            return false;
        }

        boolean exists = FahCheckXLADataDao.checkAcctPurpDataFromThreadCache(accountPurposeId);
        if (!exists) {
            reportContext.genBatchErrorMessage(eventIds, GenerateXLAErrorCode.XLA_ACCTPURP_ERROR_STATUS);
            return false;
        }

        return true;
    }

    /**
     * Checks run in a fixed order and the first failure returns at once, so a head carries only
     * the message of its first failing rule, written to the buffer along with the error flag and
     * reported for the event.
     */
    public static Boolean checkAcctBook(final XLAAccountBook acctBook, final ISqlParamBuffer sqlParamBuffer,
        final BuildVoucherReportInfoContext reportContext, final Long eventId) {

        // 1.2.校验核算组织是否为空
        if (acctBook.getOrgId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTORG_ERROR_RULE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTORG_ERROR_RULE);
            return false;

        }

        // 1.3.校验本位币是否为空
        if (acctBook.getCurrencyId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_CURRENCY.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_CURRENCY);
            return false;
        }

        // 判断是否存在本位币
        boolean exists = FahCheckXLADataDao.checkCurrencyFromThreadCache(acctBook.getCurrencyId());
        // A nonzero currency id that the thread-cached lookup does not find gets the same error
        // code as a zero id.
        if (!exists) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_CURRENCY.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_CURRENCY);
            return false;
        }

        // 1.4.校验账薄类型是否为空
        if (acctBook.getBookTypeId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_BOOKTYPE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_BOOKTYPE);
            return false;
        }

        // 1.5.校验科目表是否为空
        if (acctBook.getAccountTableId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_ACCCTTABLE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_ACCCTTABLE);
            return false;
        }

        // 1.6.校验期间类型是否为空
        if (acctBook.getPeriodTypeId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_PERIODTYPE_ERROR_RULE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_PERIODTYPE_ERROR_RULE);
            return false;
        }

        // 1.7.校验汇率表是否为空
        if (acctBook.getRateTableId() == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_RATETABLE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTBOOK_ERROR_RATETABLE);
            return false;
        }

        return true;
    }

    /**
     * Checks business date, booked date and period in that order; the first null one is written to
     * the buffer and reported, and false is returned.
     */
    public static boolean checkPeriodAndDate(final Date bizDate, final Date bookedDate, final XLAPeriod period,
        final ISqlParamBuffer sqlParamBuffer, final BuildVoucherReportInfoContext reportContext, final Long eventId) {

        // 1.8.校验业务日期是否为空
        if (bizDate == null) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTDATE_ERROR_BIZ_DATE.getErrorMessage());
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTDATE_ERROR_BIZ_DATE);
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            return false;
        }

        // 1.9.校验入账日是否为空
        if (bookedDate == null) {

            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_ACCTDATE_ERROR_RULE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTDATE_ERROR_RULE);
            return false;
        }

        // 1.10.校验期间为是否为空
        if (period == null) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_PERIOD_ERROR_RULE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_PERIOD_ERROR_RULE);
            return false;
        }

        return true;
    }

    /**
     * Writes nothing to a buffer; it only reports, with one code for a zero id and another for an
     * id the thread-cached lookup does not find.
     */
    public static boolean checkOrgData(final Long bizOrgId, final BuildVoucherReportInfoContext reportContext,
        final Long eventId) {
        // 校验业务组织是否为空
        if (bizOrgId == 0L) {
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTORG_ERROR_RULE);
            return false;
        }

        boolean exists = FahCheckXLADataDao.checkOrgDataFromThreadCache(bizOrgId);
        if (!exists) {
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_ACCTORG_ERROR_NOTACCOUNTORG);
            return false;
        }

        return true;
    }

    /**
     * A null or zero type gets the rule error; a type the org-specific lookup rejects gets the
     * status error. A non-numeric value throws while parsing.
     */
    public static boolean checkVoucherType(final Object pre_voucherType, final ISqlParamBuffer sqlParamBuffer,
        final Long orgId, final BuildVoucherReportInfoContext reportContext, final Long eventId) {
        // 校验默认凭证类型是否存在
        if (pre_voucherType == null || Long.parseLong(pre_voucherType.toString()) == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_VOUCHERTYPE_ERROR_RULE.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_VOUCHERTYPE_ERROR_RULE);
            return false;
        }

        boolean checkVoucherTypeByOrgId =
            FahCheckXLADataDao.checkVoucherTypeFromThreadCache(Long.parseLong(pre_voucherType.toString()), orgId);
        if (!checkVoucherTypeByOrgId) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_VOUCHERTYPE_ERROR_STATUS.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_VOUCHERTYPE_ERROR_STATUS);
            return false;
        }

        return true;

    }

    /**
     * 生成构造结果
     *
     * @param xlaHeadData
     * @param xlaLineData
     */
    public static void genBuildXLAResult(final BaseInsertSqlBuilder xlaHeadData, final BaseInsertSqlBuilder xlaLineData,
        final BuildVoucherReportInfoContext reportContext, final Set<Long> succIds, final Set<Long> failIds, final Set<Long> xlaHeadSuccIds) {

        List<Object[]> sqlParams_head = xlaHeadData.getSqlParams();
        List<Object[]> sqlParams_line = xlaLineData.getSqlParams();

        // Maps each successful head to its event id, so the line pass can find the event of a
        // failed line.
        Map<Long, Long> headAndEventIdMap = new HashMap<>(sqlParams_head.size());
        for (Object[] param_head : sqlParams_head) {
            Object headId = param_head[FahXLAHeadField.FID.getIndex()];
            Object eventId = param_head[FahXLAHeadField.FSRCEVENTID.getIndex()];
            if (headId == null || eventId == null){
                continue;
            }
            Long eId = ObjectConverterFactory.getLong(eventId);
            // Rows count as failed only when the flag holds the string "1", the value every check
            // here writes.
            if ("1".equals(param_head[FahXLAHeadField.FISERROR.getIndex()])) {
                failIds.add(eId);
            } else {
                succIds.add(eId);
                xlaHeadSuccIds.add(ObjectConverterFactory.getLong(headId));
                headAndEventIdMap.put(ObjectConverterFactory.getLong(headId), eId);
            }
        }

        // Second pass: a flagged line under a successful head moves that head's event from the
        // success set to the failure set.
        for (Object[] param_line : sqlParams_line) {
            Object headId = param_line[FahXLALineField.FID.getReadIndex()];
            Object eventLineId = param_line[FahXLALineField.FSRC_EVENTLINEID.getReadIndex()];
            if (headId == null || eventLineId == null){
                continue;
            }
            // Heads that already failed are not in the map, so their lines are ignored here.
            if ("1".equals(param_line[FahXLALineField.FISERROR.getReadIndex()])&&headAndEventIdMap.containsKey(headId)){
                Long eId = ObjectConverterFactory.getLong(headAndEventIdMap.get(headId));
                succIds.remove(eId);
                failIds.add(eId);
            }
        }
    }


    /**
     * 制单人检查
     */
    public static boolean checkCreator(final ISqlParamBuffer sqlParamBuffer,
        final BuildVoucherReportInfoContext reportContext, final Long eventId) {

        // The creator must be a Number and nonzero; a numeric string fails the instanceof test and
        // is flagged.
        Object creator = sqlParamBuffer.get(FahXLAHeadField.FCREATORID.getIndex());
        if (!(creator instanceof Number) || Long.parseLong(creator.toString()) == 0L) {
            sqlParamBuffer.set(FahXLAHeadField.FERRORMESSAGE.getIndex(),
                GenerateXLAErrorCode.XLA_CREATOR_ERROR_NULL.getErrorMessage());
            sqlParamBuffer.set(FahXLAHeadField.FISERROR.getIndex(), "1");
            reportContext.genErrorMessage(eventId, GenerateXLAErrorCode.XLA_CREATOR_ERROR_NULL);
            return false;
        }

        return true;
    }

}
