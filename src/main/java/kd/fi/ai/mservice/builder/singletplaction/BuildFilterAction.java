/*
 * Builds the query filters that choose which source bills a voucher template reads, and adds them
 * to the template result. DoAction resolves the source entity's metadata first, because the id
 * filter needs its primary key and the audit filter reads its operations and fields. BuildFilter
 * then adds, in order, the bill-id filter, the audit filter, the business-organization filter and
 * the date-range filter, skipping any builder that returns null, and last the filters that plugins
 * contribute. The audit, organization and date builders each push a readable reason into
 * filterInfo. These reasons are joined into the result's filter alias, which GetPlugFilters may
 * then rewrite.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.plugin.events.BuildBillFilterEventArgs;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.helper.SourceBillHelper;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 根据单据类别，生成单据过滤器：
 * <p>
 * 1. 生成单据Id过滤器
 * <p>
 * 2. 生成业务日期过滤器（先不考虑多日期）
 * <p>
 * 3. 生成业务组织过滤器（只考虑主业务）
 * <p>
 * 4. 生成是否以审核过滤器（根据catalog的审核操作确认单据状态字段）
 * <p>
 * 5. 追加自定义插件过滤器
 */

public class BuildFilterAction extends AbstractSingleTemplateAction {
    /**
     * Set by DoAction from the source bill's entity number. BuildIdsFilter and BuildAuditFilter
     * dereference it, so it must be resolved before BuildFilter runs.
     */
    private MainEntityType mainEntityType;
    
    /**
     * Readable descriptions of the conditions a bill can fail, filled by the audit, organization
     * and date builders and joined into the filter alias.
     */
    private List<String> filterInfo = new ArrayList<>(8);

    private static Log log = LogFactory.getLog(BuildFilterAction.class);

    @Override
    protected void DoAction() {
        super.DoAction();

        WriteInfoLog(ResManager.loadKDString("开始构建源单取数条件", "BuildFilterAction_0", "fi-ai-mservice"));

        mainEntityType = SourceBillHelper.getMainEntityType(templateContext.getSourceBill().getEntityNumber());

        List<QFilter> qFilters = BuildFilter();
        // Adds to the filters the result already holds instead of replacing them.
        templateResult.getQFilters().addAll(qFilters);
    }

    /**
     * 根据字段类型构建取数过滤器
     */
    private List<QFilter> BuildFilter() {
        List<QFilter> qFilters = new ArrayList<>();

        // Ids过滤器
        QFilter idsFilter = BuildIdsFilter(templateContext.getSourceBill().getBillIds());
        if (idsFilter != null) {
            qFilters.add(idsFilter);
        }

        BuildVchContext bc = (BuildVchContext) context;

        // 审核状态过滤
        // 忽略单据状态时，单据状态不在此处过滤
        if (!templateContext.getSourceBill().isIgnorebillstatus()) {

            QFilter auditFilter = BuildAuditFilter();
            // The audit filter is kept only when the scheme has no custom filter page id; with a
            // page id, any audit condition belongs in that custom filter.
            if (auditFilter != null && StringUtils.isBlank(bc.getScheme().getPageId())) {
                qFilters.add(auditFilter);
            }
        }

        // 业务组织过滤器
        QFilter acctOrgFilter = BuildAcctOrgFilter();
        if (acctOrgFilter != null) {
            qFilters.add(acctOrgFilter);
        }

        //日期过滤器
        QFilter dateFilter = BuildDateFilter();
        if (dateFilter != null) {
            qFilters.add(dateFilter);
        }

        //合并提示信息
        templateResult.setqFiltersAlias(StringUtils.join(filterInfo.toArray(), ResManager.loadKDString("或", "BuildFilterAction_10", "fi-ai-mservice")));

        //自定义插件过滤条件
        qFilters.addAll(GetPlugFilters());

        // The alias was already set from filterInfo, joined with the localized "or", before the
        // plugin filters were added, because GetPlugFilters reads and wraps it. Logging happens
        // only when some filter was built.
        if(!qFilters.isEmpty()){
            log.info("--DAP--Filter" +qFilters.toString());
            log.info("--DAP--FilterSize" + qFilters.size());
        }

        return qFilters;
    }

    /**
     * Ids过滤器
     */
    private QFilter BuildIdsFilter(Set<Object> billIds) {
        // Without requested ids no id filter is built, so the query is not limited by primary key.
        if (billIds == null || billIds.size() == 0) {
            return null;
        }
        BuildVchContext b = (BuildVchContext) context;
        // sourceAndTmp maps a source bill id to a template id. Only ids mapped to the current
        // template are kept, compared as strings, e.g. {101→7, 102→8} with template id "7" gives
        // [101].
        Map<Object, Object> sourceAndTmp = b.getScheme().getSourceAndTmp();
        List<Object> list=new ArrayList<>();
        for(Map.Entry<Object, Object> entry : sourceAndTmp.entrySet()){
            if (templateContext.getVchTemplate().getId().equals(entry.getValue() + "")) {
                list.add(entry.getKey());
            }
        }
        templateContext.getVchTemplate().getId();
        String pkPropName = this.mainEntityType.getPrimaryKey().getName();
        // An empty map uses all requested ids. A non-empty map with no entry for this template
        // puts an empty id list in the filter.
        return new QFilter(pkPropName, "in", sourceAndTmp.isEmpty() ? billIds : list);
    }

    /**
     * 根据单据类型配置的审核操作和 指定值构建审核过滤器
     */
    private QFilter BuildAuditFilter() {
        QFilter qFilter = null;

        BuildVchContext ct = (BuildVchContext) context;

        // Returns null when the scheme has a non-blank on-time operate key or a custom filter page
        // id, so no audit reason is recorded either.
        if (ct.getScheme().getOnTimeOperateKey() != null && ct.getScheme().getOnTimeOperateKey().trim().length() > 0) {
            return qFilter; //及时取数不用构建审核过滤
        } else if (StringUtils.isNotEmpty(ct.getScheme().getPageId())) {
            //自定义过滤条件，有必要则在自定义过滤条件中增加审核条件
            return qFilter;
        }

        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(this.mainEntityType.getName());
        // Takes the first audit operation whose parameter map names both a status field and a
        // value, and produces "statusProp >= value"; later audit operations are ignored.
        for (Map<String, Object> map : dataEntityOperate) {
            if (!"audit".equals(map.get("type")) || !(map.get("parameter") instanceof Map)) {
                continue;
            }

            Map<String, String> m = (Map<String, String>) map.get("parameter");

            if (StringUtils.isEmpty(m.get("statusProp")) || StringUtils.isEmpty(m.get("value"))) {
                continue;
            }

            qFilter = new QFilter(m.get("statusProp"), ">=", m.get("value"));
            break;
        }

        //过滤单据状态
	    String fldKey = "billstatus";
        // When the entity has a billstatus field and no audit operation supplied a filter, falls
        // back to billstatus >= "C". The "not audited" reason is recorded whenever that field
        // exists, even when the filter came from an audit operation.
        IDataEntityProperty prop = this.mainEntityType.findProperty(fldKey);
        if (prop != null) {
            if (qFilter == null) {
                qFilter = new QFilter(fldKey, ">=", "C");
            }
	        filterInfo.add(ResManager.loadKDString("单据未审核", "BuildFilterAction_2", "fi-ai-mservice"));
        }

        return qFilter;
    }

    /**
     * 核算维度过滤器
     */
    private QFilter BuildAcctSysFilter() {
        return null;
    }

    /**
     * 会计准则过滤器
     */
    private QFilter BuildAcctPolicyFilter() {
        return null;
    }

    /**
     * 业务组织过滤器
     */
    private QFilter BuildAcctOrgFilter() {
        QFilter qFilter = null;

        // acctOrgSet names the source-bill field that holds the business organization, and the
        // bill's value must equal the book's business org id. That id must parse as a long,
        // because it is used to load the org name for the message.
        String acctOrgFldKey = templateContext.getVchTemplate().getAcctOrgSet();

        if (StringUtils.isNotBlank(acctOrgFldKey)) {
            qFilter = new QFilter(acctOrgFldKey, "=", templateContext.getBook().getBizOrgId());
            DynamicObject org =BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(templateContext.getBook().getBizOrgId()), "bos_org", "name");

            filterInfo.add(String.format(ResManager.loadKDString("业务组织不是“%1$s”", "BuildFilterAction_11", "fi-ai-mservice"), org.getString("name")));
        }

        return qFilter;
    }

    /**
     * 日期过滤器
     */
    private QFilter BuildDateFilter(){
        QFilter qFilter = null;

        BuildVchContext ct = (BuildVchContext) context;
        VchExpireDate vchDateSet2 = templateContext.getVchTemplate().getVchDateSet2();
        String fldKey = vchDateSet2.getSingleField();

        // Builds an inclusive range, start <= field <= end, on the template's single date field,
        // and only when no custom filter page id is set. The period is loaded only for its name in
        // the message.
        if (StringUtils.isNotEmpty(fldKey) && StringUtils.isEmpty(ct.getScheme().getPageId())) {
            //过滤只在单日期，且自定义过滤条件没有时构建
            QFilter filter1 = new QFilter(fldKey, ">=", templateContext.getBook().getSelectDateStart());
            QFilter filter2 = new QFilter(fldKey, "<=", templateContext.getBook().getSelectDateEnd());

            qFilter = filter1.and(filter2);

            Period period = BaseDataLoader.loadPeriod(context, Long.valueOf(templateContext.getBook().getSelectPeriodId()));
            filterInfo.add(String.format(ResManager.loadKDString("凭证日期不在“%1$s”范围内", "BuildFilterAction_5", "fi-ai-mservice"), period.getName()));
        }

        return qFilter;
    }

    /**
     * 验证是否为单词
     */
    private boolean is_a_word(String word){
        // Returns true only when the trimmed text is one or more ASCII letters, e.g. " abc " gives
        // true, while "ab1" and "" give false.
        word = word.trim();
        Pattern p = Pattern.compile("^[A-Za-z]+$");
        Matcher m = p.matcher(word);
        return m.matches();
    }

    private List<QFilter> GetPlugFilters() {

        // Plugins receive the template context through the event and return their filters on the
        // same event object.
        BuildBillFilterEventArgs eventArgs = new BuildBillFilterEventArgs();
        eventArgs.setTplContext(templateContext);
        templateContext.getPlugProxy().FireBuildBillFilter(eventArgs);

        List<QFilter> plugFilters = eventArgs.getPlugFilters();
        // When plugins added filters, a non-empty alias is wrapped into one message that names
        // both the built conditions and the plugin filters. An empty alias stays empty.
        if (!plugFilters.isEmpty()) {            // 插件过滤条件不为空时，在已有提示中追加插件过滤条件
            String qFiltersAlias = templateResult.getqFiltersAlias();
            templateResult.setqFiltersAlias(qFiltersAlias.equals("") ? qFiltersAlias : String.format(ResManager.loadKDString("“%1$s”不满足，或不满足自定义插件过滤条件：“%2$s”，请检查。", "BuildFilterAction_12", "fi-ai-mservice"), qFiltersAlias, plugFilters.toString()));
        }

        // 财务卡片：根据是否有原始数据过滤条件，补充卡片相关的提示

        if ("fa_card_fin".equalsIgnoreCase(templateContext.getSourceBill().getEntityNumber())) {
            // For financial cards with a non-empty alias, appends a card hint. The hint depends on
            // whether any plugin filter targets the originaldata property, matched ignoring case,
            // with the first match taken.
            String qFiltersAlias = templateResult.getqFiltersAlias();
            if (!qFiltersAlias.equals("")) {
                QFilter originalFilter = plugFilters.stream().filter(t -> "originaldata".equalsIgnoreCase(t.getProperty())).findFirst().orElse(null);
                String msg;
                if (originalFilter == null) {
                    msg = String.format(ResManager.loadKDString("%s或财务卡片是历史备份卡片", "BuildFilterAction_13", "fi-ai-mservice"), qFiltersAlias);
                } else {
                    msg = String.format(ResManager.loadKDString("%s或财务卡片不是原始数据", "BuildFilterAction_14", "fi-ai-mservice"), qFiltersAlias);
                }
                templateResult.setqFiltersAlias(msg);
            }
        }
        return plugFilters;
    }
}
