/*
 * Finds the primary keys of the source bills that pass the filters already stored in the template
 * result, adds them to the result's source bill ids and reports requested bills that did not pass.
 * For templates tied to an event class, it instead gathers event ids from ai_event and stops
 * there. When bills were found and the source config does not sum entries, it looks for the first
 * plain entry entity whose fields appear in the template's amount formulas. If that entity's entry
 * count counts as oversized, it loads each bill's entry ids into the result and records the entity
 * name. Entry counting and entry loading both query the entry table directly over the entity's
 * database route, in groups of up to 1000 bill ids.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapConfig;
import kd.fi.ai.enums.EventPagingEnum;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.FormulaEngineUtil;

import org.apache.commons.collections4.ListUtils;

/**
 * 利用过滤器获取源单主键Id
 */
public class LoadSourceBillIdsAction extends AbstractSingleTemplateAction {

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(ResManager.loadKDString("开始读取符合条件的源单内码", "LoadSourceBillIdsAction_0", "fi-ai-mservice"));

        MainEntityType mainEntityType = SourceBillHelper
                .getMainEntityType(templateContext.getSourceBill().getEntityNumber());

        //find primary key name
        String pkFieldName = mainEntityType.getPrimaryKey().getName();

        //get query filter
        String entityNumber = templateContext.getSourceBill().getEntityNumber();

        // Copies the stored filters into an array. With no filters the array is empty, so no
        // primary-key filter is found below.
        QFilter[] qFilters;
        if (templateResult.getQFilters().size() > 0) {
            qFilters = new QFilter[templateResult.getQFilters().size()];
            qFilters = templateResult.getQFilters().toArray(qFilters);
        } else {
            qFilters = new QFilter[0];
        }

        //query
        List<Object> billIds = new ArrayList<>();
        // A non-zero event class id switches to event loading and returns early, which skips entry
        // analysis and the report of unread bills.
        if(templateContext.getVchTemplate().getEventClassId()!=0) {
            getEventId();
            return;
        }
        // Only the first filter on the primary key drives the query. If no such filter exists,
        // nothing is queried and billIds stays empty.
        for (QFilter qf : qFilters) {
            if (!pkFieldName.equalsIgnoreCase(qf.getProperty())) {
                continue;
            }
            Collection ids = (Collection) qf.getValue();
            int size = ids.size();

            // 数据量超过1000时，按每1000个id分批查询
            if (size > 1000) {
                // Large id sets are queried 1000 at a time by replacing this filter's value,
                // inside the shared array, with the current batch, e.g. 2500 ids run queries after
                // ids 1000, 2000 and 2500. The same set is cleared only after each query returns,
                // and the filter keeps the last batch afterwards.
                Set<Object> idcache = new HashSet<>(1000);
                int batched = 0;
                for (Object id : ids) {
                    idcache.add(id);
                    batched += 1;

                    if (batched % 1000 == 0 || batched == size) {
                        qf.__setValue(idcache);
                        billIds.addAll(QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, null, -1));
                        idcache.clear();
                    }
                }
            } else {
                // Up to 1000 ids run as one query with the filters left unchanged.
                billIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, qFilters, null, -1);
            }

            break;
        }


        // Appended, so ids already in the result are kept.
        templateResult.getSrcBillIds().addAll(billIds);

        DapConfig cfg = templateContext.getSourceBill().getConfig();
        int billsize = billIds.size();

        // Entry analysis runs only when bills were found and the config does not sum entries. Only
        // plain entry entities that have a table alias are considered; subentries and link entries
        // are skipped.
        if (billsize > 0 && !cfg.isEntrysum()) {
            //read all entity types
            Map<String, EntityType> entryTypes = mainEntityType.getAllEntities();

            //loop all entity type
            for (EntityType et : entryTypes.values()) {
                //only plain entry type
                if (!(et instanceof EntryType) || et instanceof SubEntryType || et instanceof LinkEntryType) {
                    continue;
                }

                //skip entity without table alias
                if (StringUtils.isBlank(et.getAlias())) {
                    continue;
                }

                //check whether used entry type field in template
                boolean hasProperty = false;
                // Marks the entity as used when any variable in a template entry's original or
                // local amount formula, other than the "@autoCal" setting, is one of its property
                // names. The labeled breaks stop both loops at the first hit.
                bizGroupLoop:
                for (VchTplBizGroup bp : templateContext.getVchTemplate().getBizGroups()) {
                    entryLoop:
                    for (VchTplEntry tplentry : bp.getVchEntrys()) {
                        String amtVars[] = null;

                        if (!"@autoCal".equals(tplentry.getOriAmountSet())) {
                            amtVars = FormulaEngineUtil.extractVariablesFromCache(tplentry.getOriAmountSet(), context.isCacheExtractVariables());
                            for (String var : amtVars) {
                                if (et.getProperties().containsKey(var)) {
                                    hasProperty = true;
                                    break entryLoop;
                                }
                            }
                        }

                        if (!"@autoCal".equals(tplentry.getLocalAmountSet())) {
                            amtVars = FormulaEngineUtil.extractVariablesFromCache(tplentry.getLocalAmountSet(), context.isCacheExtractVariables());
                            for (String var : amtVars) {
                                if (et.getProperties().containsKey(var)) {
                                    hasProperty = true;
                                    break entryLoop;
                                }
                            }
                        }
                    }
                    if (hasProperty) {
                        break bizGroupLoop;
                    }
                }

                if (!hasProperty) {
                    continue;
                }

                //query billid and entry id
                String entryTable = et.getAlias();
                ISimpleProperty p = et.getPrimaryKey();
                String entryPKName = p.getAlias();
                long count = 0;

                //判断是否大分录，这里判断大于约定值，或者两条件之一
                // 1、超分录总数大于5W
                // 2、总数大于1W并且平均每单分录数大于20
                int entryMax = templateContext.getEntryMax() == null ? 50000 : templateContext.getEntryMax();

                // 源单数大于1W时，不查询分录数，自动走超大分录处理逻辑
                boolean isSuperEntry;

                // With no configured maximum the threshold is 50000 entries. Above 10000 bills the
                // count query is skipped, and count is set to one over the maximum so the log
                // still shows a number past it.
                if (billsize > 10000) {
                    count = entryMax + 1;

                    isSuperEntry =  true ;
                } else {
                    try {
                        count = queryCount(mainEntityType.getDBRouteKey(), entryTable, billIds);
                    } catch (Exception e) {
                        // A failed count is logged and leaves count at 0, so the entity is then
                        // not treated as oversized.
                        WriteInfoLog(e.getMessage());
                    }

                    //超大分录判断
                    isSuperEntry = templateContext.getEntryMax() == null
                            ? count > entryMax || (count > 10000 && ( count / billsize >= 20))
                            : count > entryMax;
                }

                // Without a configured maximum, the entity is oversized when count exceeds 50000,
                // or when it exceeds 10000 with an integer average of at least 20 entries per
                // bill. For example, 600 bills with 15000 entries average 25 and qualify, while
                // 1000 bills with 15000 entries average 15 and do not. A configured maximum uses
                // only count > maximum.
                if (isSuperEntry) {
                    //加载每一个billid的分录
                    WriteInfoLog(String.format(ResManager.loadKDString("超大分录--共取到的源单分录数：%s", "LoadSourceBillIdsAction_1", "fi-ai-mservice"), count));

                    // Entry ids are loaded in groups of 1000 bills, and each group's map is merged
                    // into the result. The first oversized entity is used, and the loop then
                    // stops.
                    if ( billsize > 1000) {
                        Set<Object> idcache = new HashSet<>(1000);
                        int batched = 0;
                        for (Object id : billIds) {
                            idcache.add(id);
                            batched += 1;

                            if (batched % 1000 == 0 || batched == billsize) {
                                Map<Object, List<Long>> billEntryIds = loadBillEntryIds(mainEntityType, idcache.toArray(), entryTable, entryPKName);
                                templateResult.getBillEntryIds().putAll(billEntryIds);
                                idcache.clear();
                            }
                        }
                    } else {
                        Map<Object, List<Long>> billEntryIds = loadBillEntryIds(mainEntityType, billIds.toArray(), entryTable, entryPKName);
                        templateResult.getBillEntryIds().putAll(billEntryIds);
                    }

                    templateResult.setGroupEntryName(et.getName());
                    break;
                }
            }
        }

        WriteInfoLog(String.format(ResManager.loadKDString("共取到的源单数：%s", "LoadSourceBillIdsAction_2", "fi-ai-mservice"), Integer.toString(billsize)));

        //record not read bill information
        Set<Object> sourceBillIds = templateContext.getSourceBill().getBillIds();
        // When fewer bills were found than requested, every requested id missing from the result
        // is looked up for its id and bill number. It is then reported as an error, with the
        // filter alias as the reason.
        if (billsize < sourceBillIds.size()) {
            Set<Object> invalidIds = new HashSet<>();
            Set<Object> billIdSet = new HashSet(billIds);
            for (Object id : sourceBillIds) {
                if (!billIdSet.contains(id)) {
                    invalidIds.add(id);
                }
            }

            //query information of invalid bill
            DataSet billSet = QueryServiceHelper.queryDataSet(
                    this.getClass().getName(),
                    entityNumber,
                    "id" + "," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityNumber),
                    new QFilter[]{new QFilter("id", "in", invalidIds)},
                    null);

            List<DapReportUtil.ReportData> reports = new ArrayList<>(invalidIds.size());
            for (Row row : billSet) {
                DapReportUtil.ReportData rep = new DapReportUtil.ReportData();
                rep.setBook(templateContext.getBook());
                rep.setSourceBill(templateContext.getSourceBill());
                rep.setSourceBillId(row.getLong("id"));
                rep.setSourceBillNo(row.getString("billno"));
                rep.setVchTemplateID(templateContext.getVchTemplate() == null ? null : templateContext.getVchTemplate().getId());
                rep.setCheckItem(VoucherCheckItem.Bill);
                rep.setErrLevel(VoucherErrLevel.Error);
                rep.setErrMessage(String.format(ResManager.loadKDString("单据不满足凭证模板配置条件：“%s”。",
                        "LoadSourceBillIdsAction_3", "fi-ai-mservice"), templateResult.getqFiltersAlias()));
                reports.add(rep);
            }
            // The data set is closed explicitly because it is not opened in a try-with-resources
            // block.
            billSet.close();
            // Nothing is saved when none of the rejected ids returned a row.
            if (reports.size() > 0) {
                DapReportUtil.saveReport(reports.toArray(new DapReportUtil.ReportData[0]), "", "");
            }
        }
    }


    //计算分录数
    private long queryCount(String routeKey, String entryTable, List<Object> billIds) {
        // Sums entry rows over groups of at most 1000 bill ids. For each group a sharding hint on
        // fid is set for the entry table, and the try-with-resources block releases it after the
        // count.
        List<List<Object>> keyLists = ListUtils.partition(billIds, 1000);
        long c = 0;

        for (List<Object> ids : keyLists) {
            HintCondition fidHint = new HintCondition("fid", "in", ids);
            // 设置分片hint提示
            try (ShardingHintContext ctx = ShardingHintContext
                    .createAndSet(entryTable, new HintCondition[]{fidHint}).prepareShardingIndex()) {
                c += getEntryCount(routeKey, entryTable, ids);
            }
        }
        return c;
    }

    private Long getEntryCount(String routeKey, String entryTable, List<Object> ids){

        //过滤源单,计算分录数
        String sql = "select count(1) as c from " + entryTable + " where fid in(" +
                kd.fi.v2.fah.utils.StringUtils.join(ids.toArray(), ",") + ")";

        // The ids are joined directly into the SQL text. A result with no row counts as 0.
        return DB.query(DBRoute.of(routeKey), sql, new String[]{}, rh -> {
            if (rh.next()) {
                return rh.getLong("c");
            }
            return 0L;
        });
    }

    /*
        自定义事件取前置单据事件
     */
    private void getEventId(){
        // Keeps the requested event ids whose paging status is not the no-commit status.
        QFilter isPage = new QFilter("paging", "!=", EventPagingEnum.NO_COMMIT.getStatus());
        QFilter ids = new QFilter("id", "in", templateContext.getSourceBill().getBillIds());
        Set<Object> evtIds = new HashSet<>();
        try (DataSet dsEvent = QueryServiceHelper.queryDataSet(this.getClass() + ".getEventId", "ai_event", "id",
                new QFilter[]{ids, isPage}, null)) {
            for (Row row : dsEvent) {
                evtIds.add(row.get("id"));
            }
        }

        // 合并事件 要去除 作为其他事件的分录
        Set<Object> evtBlockIds = new HashSet<>();
        // Events listed as eventid in ai_eventblock are removed, e.g. found events {1, 2, 3} with
        // block rows for {2} leave {1, 3}.
        QFilter blockIdFilter = new QFilter("eventid", "in", evtIds);
        try (DataSet dsBlockEvent = QueryServiceHelper.queryDataSet(this.getClass() + ".getEventBlockId", "ai_eventblock", "eventid",
                new QFilter[]{blockIdFilter}, null)) {
            for (Row row : dsBlockEvent) {
                evtBlockIds.add(row.get("eventid"));
            }
        }

        if (!evtBlockIds.isEmpty()) {
            evtIds.removeAll(evtBlockIds);
        }

        // The remaining event ids are added as the source bill ids.
        templateResult.getSrcBillIds().addAll(evtIds);
    }

    private Map<Object, List<Long>> loadBillEntryIds(MainEntityType mainEntityType, Object[] billIds, String entryTable, String entryPKName) {
        //query entry data
        return DB.query(
                DBRoute.of(mainEntityType.getDBRouteKey()),
                "select fid as id," + entryPKName + " as entryid from " + entryTable + " where fid in(" + StringUtils.join(billIds, ",") + ")",
                new String[]{},
                rh -> {
                    // Groups entry ids by bill id in row order, e.g. rows (10,1), (10,2), (11,3)
                    // give {10: [1, 2], 11: [3]}. Bills with no entry rows get no key.
                    Map<Object, List<Long>> bes = new HashMap<>();
                    while (rh.next()) {
                        Object id = rh.getObject("id");
                        long entryid = rh.getLong("entryid");
                        if (bes.containsKey(id)) {
                            List<Long> entryids = bes.get(id);
                            entryids.add(entryid);
                        } else {
                            List<Long> entryids = new ArrayList<>();
                            entryids.add(entryid);
                            bes.put(id, entryids);
                        }
                    }
                    return bes;
                });
    }
}
