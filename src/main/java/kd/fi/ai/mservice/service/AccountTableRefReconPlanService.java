/*
 * Keeps reconciliation schemes in line with an account table when an organisation switches to a
 * new version of that table, and puts them back when the switch is reversed. enable loads the
 * schemes tied to the new table and the mapped accounts, removes from each assist entry the
 * dimension types its account no longer carries, and writes one bd_asstacttype_update record per
 * changed entry holding the types it had before. disable reads those records back for the schemes
 * of the old table, copies each saved type list into the matching entry and deletes the records it
 * applied. Both methods save schemes and records inside one new transaction, so the two are saved
 * or rolled back together. The two check methods only return a new CheckResult.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.CheckResult;
import kd.bos.ext.fi.accountref.IAccountTableRefService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.accsys.AcctAsstUtil;

/**
 * @Description: 对账方案的版本化实现
 */

public class AccountTableRefReconPlanService implements IAccountTableRefService {

    /**
     * Entity with one row per changed scheme entry, naming the scheme, entry and field that
     * changed and the types it held before; enable writes these rows and disable reads and deletes
     * them.
     */
    private static final String ENTITY_ASSTTYPE_UPDATE = "bd_asstacttype_update";


    /**
     * Fields loaded for update records in disable; befassttype holds the earlier dimension types
     * that are copied back onto the scheme.
     */
    private static final String FIELDS_ASSTTYPE_UPDATE = "id,dataid,entryname,dataentryid,fieldname,befassttype";


    /**
     * Scheme fields loaded by both enable and disable; only the assistentry part is edited in this
     * class, and the basedataentry fields are loaded but not changed here.
     */
    private static final String FIELDS_RECONCILIATION_SCHEME = "id,bizapp,org,accounttable,assistentry.tab1_account,"
            + "assistentry.mulassist,assistentry.amounttype1,basedataentry.assistacct,basedataentry.amounttype2,"
            + "basedataentry.mulassist2";

    private static Log logger = LogFactory.getLog(AccountTableRefReconPlanService.class);

    @Override
    public void enable(final long orgId, final Date enableDate, final AccountTableRef accountIdRef) {
        // Schemes match on creating org, on the new table, and on any assist entry whose account
        // is one of the new account ids, which are the map's values.
        final QFilter orgFilter = new QFilter("createorg", "=", orgId);
        final QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getNewAccountTableId());
        final Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        final QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.values());
        QFilter[] filters = {orgFilter, acctTableFilter, acctFilter};
        logger.info(String.format("对账方案开始启用版本化，参数：%s", Arrays.toString(filters)));
        // Returns schemes keyed by primary key; a null or empty result ends the call with nothing
        // written.
        final Map<Object, DynamicObject> schemePlans = BusinessDataServiceHelper.loadFromCache(
                "ai_reconciliation_scheme", FIELDS_RECONCILIATION_SCHEME,
                filters);
        if (schemePlans == null || schemePlans.isEmpty()) {
            logger.info(String.format("对账方案版本化启用操作执行完成，原因：未查询到对账方案。参数：%s", Arrays.toString(filters)));
            return;
        }
        // Records are added one per changed entry; schemes go in a set so that a scheme with
        // several changed entries is saved once, since each entry adds the same loaded instance.
        final List<DynamicObject> dyUptAsstRecords = new ArrayList<>(schemePlans.size());
        final Set<DynamicObject> dyUptSchemes = new HashSet<>(schemePlans.size());
        for (final Map.Entry<Object, DynamicObject> ety : schemePlans.entrySet()) {
            final DynamicObject scheme = ety.getValue();
            final DynamicObjectCollection dyAsstEntries = scheme.getDynamicObjectCollection("assistentry");
            for (final DynamicObject dyEntry : dyAsstEntries) {
                final Long entryId = dyEntry.getLong("id");
                final Long acctId = dyEntry.getLong("tab1_account.id");
                final DynamicObjectCollection dyAssistTypes = dyEntry.getDynamicObjectCollection("mulassist");
                final List<Long> asstTypeIds = getBaseDataIdList(dyAssistTypes);
                final Set<Long> asstIds = asstTypeIds.stream().collect(Collectors.toSet());
                // Gives the ids among asstIds that the account does not carry; if there are none,
                // the entry already matches its account and is skipped. Example: mulassist {11,
                // 12, 13} on an account holding 11 and 13 gives {12}.
                final Set<Long> notExistAsstIds = AcctAsstUtil.filterNotExistAsstTypeInAcct(acctId, asstIds);
                if (notExistAsstIds == null || notExistAsstIds.isEmpty()) {
                    continue;
                }
                // Rebuilds the multi-select with new objects of the same type that keep only the
                // types the account still has, which is 11 and 13 in the example above.
                final DynamicObjectCollection dyExistAssistTypes = new DynamicObjectCollection();
                final DynamicObjectType asstObjType = dyAssistTypes.getDynamicObjectType();
                for (final DynamicObject dyAsstType : dyAssistTypes) {
                    final Long asstId = dyAsstType.getLong("fbasedataid_id");
                    if (notExistAsstIds.contains(asstId)) {
                        continue;
                    }
                    final DynamicObject dyAftAsst = new DynamicObject(asstObjType);
                    dyAftAsst.set("fbasedataid_id", dyAsstType.getLong("fbasedataid_id"));
                    dyExistAssistTypes.add(dyAftAsst);
                }
                // If every type was removed, the new collection is empty, so the entry keeps its
                // value and this entry does not queue the scheme; the update record below is added
                // either way.
                if (!dyExistAssistTypes.isEmpty()) {
                    dyEntry.set("mulassist", dyExistAssistTypes);
                    dyUptSchemes.add(scheme);
                }
                // The record's before-list is built from dyAssistTypes, the collection read from
                // the entry before the replacement above, so disable can restore the full earlier
                // list.
                dyUptAsstRecords.add(getUptAsstRecord(orgId, scheme, entryId, acctId, notExistAsstIds, dyAssistTypes));
            }
        }
        if (!dyUptAsstRecords.isEmpty()) {
            // TX.requiresNew runs these writes in their own new transaction, saving the schemes
            // before the records that describe their change. If either save throws, the
            // transaction is marked for rollback so neither persists, and the exception goes on to
            // the caller.
            try (final TXHandle handle = TX.requiresNew("fi_ai_enable_reconplan")) {
                try {
                    SaveServiceHelper.save(dyUptSchemes.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(dyUptAsstRecords.toArray(new DynamicObject[0]));
                    logger.info(String.format("对账方案版本化启用成功，参数：org=%s, newaccttableid=%s",
                            orgId, accountIdRef.getNewAccountTableId()));
                } catch (final Exception e) {
                    handle.markRollback();
                    logger.error(String.format("对账方案版本化启用失败，参数：org=%s, newaccttableid=%s，错误原因：%s", orgId,
                            accountIdRef.getNewAccountTableId(), e));
                    throw e;
                }
            }
        }
        logger.info(String.format("对账方案版本化启用操作执行完成，参数：org=%s, newaccttableid=%s",
                orgId, accountIdRef.getNewAccountTableId()));
    }

    /**
     * 返回对账方案的核算维度 id
     * @param mulBaseData 对账方案的核算维度 mulassist 属性
     * @return 核算维度 id 列表
     */
    public List<Long> getBaseDataIdList(final DynamicObjectCollection mulBaseData) {
        // Reads each id through the fbasedataid reference, one per selected row, in order and with
        // duplicates kept; an empty collection gives an empty list.
        List<Long> baseDataIdList = new ArrayList<>();
        for (DynamicObject baseData : mulBaseData) {
            baseDataIdList.add(baseData.getLong("fbasedataid.id"));
        }
        return baseDataIdList;
    }

    /**
     * 创建维度更新记录对象
     * @param orgId 使用组织id
     * @param scheme 对账方案
     * @param entryId 分录id
     * @param acctId 科目id
     * @param notExistAsstIds 待更新的维度id
     * @param dyAssistTypes  当前的维度记录对象
     * @return 维度更新记录
     */
    private DynamicObject getUptAsstRecord(final long orgId, final DynamicObject scheme, final Long entryId,
            final Long acctId, final Set<Long> notExistAsstIds,
            final DynamicObjectCollection dyAssistTypes) {
        // The record points back to the changed data by entity name, scheme pk, entry collection
        // name, entry id and field name, and disable uses exactly these to find where to restore.
        final DynamicObject dyUptAsstRecord = BusinessDataServiceHelper.newDynamicObject(ENTITY_ASSTTYPE_UPDATE);
        dyUptAsstRecord.set("metadata", "ai_reconciliation_scheme");
        dyUptAsstRecord.set("dataid", scheme.getPkValue());
        dyUptAsstRecord.set("entryname", "assistentry");
        dyUptAsstRecord.set("dataentryid", entryId);
        dyUptAsstRecord.set("fieldtype", "A");
        dyUptAsstRecord.set("fieldname", "mulassist");
        // Copies each current type id into new rows of befassttype, so the record keeps the
        // entry's whole list as it was before enable changed it.
        final DynamicObjectCollection dyBefAsstTypes = dyUptAsstRecord.getDynamicObjectCollection("befassttype");
        final DynamicObjectType asstObjType = dyBefAsstTypes.getDynamicObjectType();
        for (final DynamicObject dyAsst : dyAssistTypes) {
            final DynamicObject dyBefAsst = new DynamicObject(asstObjType);
            dyBefAsst.set("fbasedataid_id", dyAsst.getLong("fbasedataid_id"));
            dyBefAsstTypes.add(dyBefAsst);
        }
        dyUptAsstRecord.set("befassttype", dyBefAsstTypes);
        // The creator is the current request's user id parsed as a long; an id that is not numeric
        // makes Long.parseLong throw NumberFormatException.
        dyUptAsstRecord.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        dyUptAsstRecord.set("createtime", new Date());
        dyUptAsstRecord.set("org", orgId);
        // The remark names the account and the removed ids joined by commas: account 500 losing 12
        // and 14 gives a message containing 500 and 12,14, with the id order following the set.
        final List<Long> asstIds = notExistAsstIds.stream().collect(Collectors.toList());
        dyUptAsstRecord.set("remark_tag",
                String.format(
                        ResManager.loadKDString("科目ID为“%1$s”的维度减少：%2$s",
                                "AccountTableRefReconPlanService_0", "fi-ai-mservice", new Object[0]),
                        Long.toString(acctId),
                        StringUtils.join(asstIds.toArray(), ",")));
        return dyUptAsstRecord;
    }

    /**
     * Runs no checks and returns a new CheckResult with nothing added to it.
     */
    @Override
    public CheckResult enableCheck(final long orgId, final Date enableDate, final AccountTableRef accountIdRef) {
        return new CheckResult();
    }

    @Override
    public void disable(final long orgId, final Date disableDate, final AccountTableRef accountIdRef) {
        // Mirrors the query in enable, but on the old table and on the old account ids, which are
        // the map's keys.
        final QFilter useOrgFilter = new QFilter("createorg", "=", orgId);
        final QFilter acctTableFilter = new QFilter("accounttable", "=", accountIdRef.getOldAccountTableId());
        final Map<Long, Long> oldAndNewAccountRef = accountIdRef.getAccountRef().getOldAndNewAccountRef();
        final QFilter acctFilter = new QFilter("assistentry.tab1_account.id", "in", oldAndNewAccountRef.keySet());
        QFilter[] filters = {useOrgFilter, acctTableFilter, acctFilter};
        logger.info(String.format(
                ResManager.loadKDString("对账方案开始反启用版本化，参数：%s。",
                "AccountTableRefReconPlanService_2", "fi-ai-mservice", new Object[0]), Arrays.toString(filters)));
        final Map<Object, DynamicObject> schemePlans = BusinessDataServiceHelper.loadFromCache(
                "ai_reconciliation_scheme", FIELDS_RECONCILIATION_SCHEME,
                filters);
        if (schemePlans == null || schemePlans.isEmpty()) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到对账方案。参数：%s",
                    Arrays.toString(filters)));
            return;
        }
        // Update records are looked up by scheme pk and org; if there are none, there is nothing
        // to restore and the call returns.
        final Set<Object> schemeIds = schemePlans.keySet();
        final QFilter entityFilter = new QFilter("metadata", "=",
                "ai_reconciliation_scheme");
        final QFilter idFilter = new QFilter("dataid", "in", schemeIds);
        final QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter[] updateFilters = {entityFilter, idFilter, orgFilter};
        final DynamicObject[] dyUpdateRecords = BusinessDataServiceHelper.load(ENTITY_ASSTTYPE_UPDATE,
                FIELDS_ASSTTYPE_UPDATE, updateFilters);
        if (dyUpdateRecords == null || dyUpdateRecords.length == 0) {
            logger.info(String.format("对账方案版本化反启用操作执行完成，原因：未查询到维度记录。参数：%s",
                    Arrays.toString(updateFilters)));
            return;
        }
        final List<DynamicObject> updateSchemePlans = new ArrayList<>(schemePlans.size());
        final Set<Long> updateSchemeIds = new HashSet<>(10);
        final List<Object> deleteUptRecords = new ArrayList<>(dyUpdateRecords.length);
        // A record is applied only if its scheme was loaded above and the named collection has an
        // entry with the stored entry id; otherwise the record is left in place.
        for (final DynamicObject dyRecord : dyUpdateRecords) {
            Boolean isDelete = Boolean.FALSE;
            final Long schemeId = dyRecord.getLong("dataid");
            final DynamicObject dySchemePlan = schemePlans.get(schemeId);
            if (dySchemePlan == null) {
                continue;
            }
            final String entryName = dyRecord.getString("entryname");
            final long dataEntryId = dyRecord.getLong("dataentryid");
            final String fieldName = dyRecord.getString("fieldname");
            final DynamicObjectCollection dyBefAsstTypeCls = dyRecord.getDynamicObjectCollection("befassttype");
            final DynamicObjectCollection dyEntries = dySchemePlan.getDynamicObjectCollection(entryName);
            for (final DynamicObject dyEty : dyEntries) {
                final long entryId = dyEty.getLong("id");
                if (dataEntryId != entryId) {
                    continue;
                }
                // Replaces the field's contents with the saved before-list. isDelete is set only
                // when at least one saved type is copied, so a record with an empty before-list is
                // not deleted even though the field is cleared.
                final DynamicObjectCollection dyAsstTypeCls = dyEty.getDynamicObjectCollection(fieldName);
                dyAsstTypeCls.clear();
                for (final DynamicObject dyAsstType : dyBefAsstTypeCls) {
                    final DynamicObject dyAftAsst = dyAsstTypeCls.addNew();
                    dyAftAsst.set("fbasedataid_id", dyAsstType.getLong("fbasedataid_id"));
                    isDelete = Boolean.TRUE;
                }
            }
            if (!isDelete) {
                continue;
            }
            // updateSchemeIds keeps a scheme with several restored entries from being queued more
            // than once.
            if (updateSchemeIds.add(schemeId)) {
                updateSchemePlans.add(dySchemePlan);
            }
            deleteUptRecords.add(dyRecord.getPkValue());
        }
        if (!deleteUptRecords.isEmpty()) {
            // Saves the restored schemes and deletes the applied records in one new transaction;
            // rollback and rethrow on failure keep the two in step. The entity type for deletion
            // comes from the first loaded record, which is bd_asstacttype_update.
            try (TXHandle handle = TX.requiresNew("fi_ai_disenable_reconplan")) {
                try {
                    SaveServiceHelper.save(updateSchemePlans.toArray(new DynamicObject[0]));
                    DeleteServiceHelper.delete(dyUpdateRecords[0].getDataEntityType(),
                            deleteUptRecords.toArray(new Object[0]));
                    logger.info(String.format("对账方案版本化反启用成功，参数：org=%s, oldaccttableid=%s", orgId,
                            accountIdRef.getOldAccountTableId()));
                } catch (Exception e) {
                    handle.markRollback();
                    logger.error(String.format("对账方案版本化反启用失败，参数：org=%s, oldaccttableid=%s，错误原因：%s",
                            orgId, accountIdRef.getOldAccountTableId(), e));
                    throw e;
                }
            }
        }
        logger.info(String.format("对账方案版本化反启用操作执行完成，参数：org=%s, oldaccttableid=%s", orgId,
                accountIdRef.getOldAccountTableId()));
    }

    /**
     * Like enableCheck, returns a new CheckResult with nothing added to it.
     */
    @Override
    public CheckResult disableCheck(final long orgId, final Date disableDate, final AccountTableRef accountIdRef) {
        return new CheckResult();
    }
}
