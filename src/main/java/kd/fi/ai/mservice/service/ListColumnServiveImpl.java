/*
 * Gives a voucher-number list column its compare options, turns the chosen compare into a QFilter
 * on the list's entity, and delegates cell values and the drill-down form to VoucherNoUtil.
 * getSchemeFilterColumnCompares reuses the three options from getListColumnCompares and adds a
 * multi-select "in" option. search reads voucherFieldId and operationKey from the compare's
 * parameter map. When a voucher ID field is named, it filters that field directly by gl_voucher
 * primary keys. Otherwise it maps voucher ids to source bill ids through the tracker union built
 * by getSelectTrackerSqlBuilder, which queryBillIds gathers into a set.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.list.column.ComboSearchValue;
import kd.bos.list.column.CompareSearchValue;
import kd.bos.list.column.ListColumnComboItem;
import kd.bos.list.column.ListColumnCompare;
import kd.bos.list.column.ListColumnCompareService;
import kd.bos.list.column.ListColumnCompares;
import kd.bos.list.column.ListColumnMeta;
import kd.bos.list.service.ListFormShowParameterIn;
import kd.bos.list.service.PackageDataServiceIn;
import kd.bos.list.service.PackageDataServiceResults;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.ExceedShardingQueryLimit;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.ai.util.VoucherNoUtil;

/**
 * @Description: 列表凭证号特殊列服务实现
 */
public class ListColumnServiveImpl implements ListColumnCompareService {

	/**
	 * Compare ids shared by the combo items built here and the branch tests in search, so the five
	 * values must stay distinct or a search would take the wrong branch.
	 */
	private static final String NOGEN = "69";

	private static final String TOGEN = "68";

	private static final String EQUAL = "67";

	private static final String LIKE = "66";

	private static final String IN = "65";

	private static Log logger = LogFactory.getLog(ListColumnServiveImpl.class);

	@Override
	public ListColumnCompares getListColumnCompares(ListColumnMeta listColumnMeta) {
		// For any column other than the voucher-number column, the result wraps an empty list, so
		// no extra compares are offered.
		List<ListColumnComboItem> columnComboItems = new ArrayList<>(10);
		// 如果是凭证号，添加生成状态比较类型
		if (listColumnMeta == ListColumnMeta.VoucherNoListColumn) {
			// 等于
			columnComboItems.add(new ListColumnCompare(EQUAL, new LocaleString(ResManager.loadKDString("等于", "ListColumnServiveImpl_0",
					"fi-ai-mservice", new Object[0])), 0, "kd.fi.ai.compare.VoucherContant"));

			// The to-generate and not-generate entries carry no typed input: search ignores the
			// values list in both branches.
			ListColumnCompare toGen = new ListColumnCompare(TOGEN,
					new LocaleString(ResManager.loadKDString("待生成", "ListColumnServiveImpl_1", "fi-ai-mservice", new Object[0])),
					-1, "kd.fi.ai.compare.VoucherContant");
			columnComboItems.add(toGen);

			ListColumnCompare noGen = new ListColumnCompare(NOGEN,
					new LocaleString(ResManager.loadKDString("不生成", "ListColumnServiveImpl_2", "fi-ai-mservice", new Object[0])),
					-1, "kd.fi.ai.compare.VoucherContant");
			columnComboItems.add(noGen);
		}

		return new ListColumnCompares(columnComboItems);
	}

	@Override
	public ListColumnCompares getSchemeFilterColumnCompares(ListColumnMeta listColumnMeta) {
		if (listColumnMeta == ListColumnMeta.VoucherNoListColumn) {

			// Scheme filters list the three base options first, then append "in".
			ListColumnCompares baseCompares = getListColumnCompares(listColumnMeta);
			List<ListColumnComboItem> columnComboItems = baseCompares.getColumnComboItems();
			// 在…中
			ListColumnCompare incompare = new ListColumnCompare(IN,
					new LocaleString(
							ResManager.loadKDString("在……中", "ListColumnServiveImpl_5", "fi-ai-mservice", new Object[0])),
					0, "kd.fi.ai.compare.VoucherContant");
			// Multi-select lets several voucher numbers be chosen; search routes this id to
			// getEqualFilter, so all values go into one billno "in" filter.
			incompare.setMulti(true);
			columnComboItems.add(incompare);
			return new ListColumnCompares(columnComboItems);
		}
		return ListColumnCompareService.super.getSchemeFilterColumnCompares(listColumnMeta);
	}

	@Override
	public QFilter search(ComboSearchValue searchValue) {
		// Stays null for other columns, other value types or a state branch whose table is absent,
		// meaning no filter is added.
		QFilter qFilter = null;
		if (searchValue.getListColumnMeta() == ListColumnMeta.VoucherNoListColumn
				&& searchValue instanceof CompareSearchValue) {
			CompareSearchValue cv = (CompareSearchValue) searchValue;
			String cid = cv.getCompareId();
			List<String> values = cv.getValues();
			// 参数operationKey区分查询状态。
			Map<String, String> params = cv.getParaMap();
			String voucheridField = null;
			String voucherOperationKey = null;
			// With no parameter map, both keys stay null and every voucher lookup goes through the
			// tracker tables instead of a field on the bill.
			if (params != null) {
				voucheridField = params.get("voucherFieldId");
				voucherOperationKey = params.get("operationKey");
			}
			logger.info("ListColumnServiceParam,cid={},values={},params={}", cid, values, params);
			String entityKey = searchValue.getEntityId();
			MainEntityType et = EntityMetadataCache.getDataEntityType(entityKey);
			// The named field must exist and map to a database column, because the filters below
			// use it as a physical column; the check runs before any compare branch.
			if (StringUtils.isNotBlank(voucheridField)) {
				DynamicProperty vp = et.getProperty(voucheridField);
				if (vp == null || StringUtils.isBlank(vp.getAlias())) {
					// 只支持数据库物理字段作为凭证ID属性字段，否则抛出异常。
					throw new KDBizException(ResManager.loadKDString("凭证号列字段绑定的凭证ID字段异常，属性不存在或无对应数据库字段。",
							"ListColumnServiveImpl_6", "fi-ai-mservice", new Object[0]));
				}
			}
			// 等于。
			if (EQUAL.equals(cid)) {
				return getEqualFilter(entityKey, values, voucheridField, voucherOperationKey);
			}
			// 待生成。
			else if (TOGEN.equals(cid)) {
				// With a voucher ID field, pending bills are simply those whose field is still
				// null, and no table lookup is made.
				if (StringUtils.isNotBlank(voucheridField)) {
					return new QFilter(voucheridField, "is null", null);
				} else if (StringUtils.isNotBlank(entityKey)) {
					// Table name is the entity's alias plus "_dapw", checked on the entity's own
					// route; if it does not exist, no filter is returned.
					String tableName = et.getAlias() + "_dapw";
					if (DB.exitsTable(DBRoute.of(et.getDBRouteKey()), tableName)) {
						// 按业务操作查询。
						if (StringUtils.isNotBlank(voucherOperationKey)) {
							return QFilter.sqlExpress("id", "in",
									"select fsourcebillid from " + tableName + " where foper='" + voucherOperationKey.replace("'", "''") + "'");
						}
						return QFilter.sqlExpress("id", "in", "select fsourcebillid from " + tableName);
					}
				}
			}
			// 不生成。
			else if (NOGEN.equals(cid)) {
				if (StringUtils.isNotBlank(entityKey)) {
					// Same pattern with the "_dapn" suffix, with no operation-key narrowing.
					String tableName = et.getAlias() + "_dapn";
					if (DB.exitsTable(DBRoute.of(et.getDBRouteKey()), tableName)) {
						return QFilter.sqlExpress("id", "in", "select fsourcebillid from " + tableName);
					}
				}
			}
			// 包含。
			else if (LIKE.endsWith(cid)) {
				// Empty input gives no filter rather than one that matches nothing.
				if (values == null || values.size() == 0) {
					return null;
				}
				// Only the first value is matched, as a substring of billno.
				if (!StringUtils.isNotBlank(voucheridField)) {
					Set<Long> billids = new HashSet<>(8);
					try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
						es.setSkipExceedLimit(true);
						// 先查询最大返回条数。
						String maxids = SysParamConfig.get("voucherno.like.maxids", "10000");
						// A non-numeric parameter makes parseInt throw NumberFormatException.
						int max = Integer.parseInt(maxids);
						// 通过输入值查询“%”，查询凭证表。
						List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
								new QFilter[] { new QFilter("billno", "like", "%" + values.get(0) + "%") }, null, max + 1);
						// Fetching max + 1 keys detects overflow without reading everything: with
						// max 10000, up to 10001 ids come back, and 10001 > 10000 raises the
						// error.
						if (glVoucherids != null && glVoucherids.size() > 0) {
							if (glVoucherids.size() > max) {
								throw new KDBizException(String.format(ResManager.loadKDString("输入的条件查询返回凭证数量大于%1$d，请修改条件后重新查询。",
										"ListColumnServiveImpl_4", "fi-ai-mservice", new Object[0]), max));
							}
							// Each batch becomes its own tracker query, and results accumulate in
							// billids. If no voucher matched, the set stays empty and the filter
							// selects no bill.
							List<List<Object>> pts = DapBuildVoucherCommonUtil.splitbatch(glVoucherids, 999);
							for (List<Object> gids : pts) {
								// 使用凭证ID列表查询捕获跟踪表。
								queryBillIds(billids, getSelectTrackerSqlBuilder(voucherOperationKey, entityKey, gids));
							}
						}
						return new QFilter("id", "in", billids);
					}
				} else {
					// Same match and limit check as above, but the voucher ids filter the bill's
					// own voucher field, so no tracker query is needed.
					try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
						es.setSkipExceedLimit(true);
						// 先查询最大返回条数。
						String maxids = SysParamConfig.get("voucherno.like.maxids", "10000");
						int max = Integer.parseInt(maxids);
						// 通过输入值查询“%”，查询凭证表。
						List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
								new QFilter[] { new QFilter("billno", "like", "%" + values.get(0) + "%") }, null, max + 1);
						if (glVoucherids != null && glVoucherids.size() > 0) {
							if (glVoucherids.size() > max) {
								throw new KDBizException(String.format(ResManager.loadKDString("输入的条件查询返回凭证数量大于%1$d，请修改条件后重新查询。",
										"ListColumnServiveImpl_4", "fi-ai-mservice", new Object[0]), max));
							}
						}
						// When no voucher number matches, the empty list selects no bill.
						return new QFilter(voucheridField, "in", glVoucherids);
					}
				}
			} else if (IN.endsWith(cid)) {
				// 在……中，按等于处理。
				return getEqualFilter(entityKey, values, voucheridField, voucherOperationKey);
			}
		}
		return qFilter;
	}

	/**
	 * Builds a UNION ALL of two selects that both yield fsourcebillid for the given voucher ids,
	 * with values bound as placeholders. The bill type must equal entityKey in both parts. The
	 * operation key narrows only the first part, and the second part is fixed to fstatus "4".
	 * UNION ALL can repeat ids, so callers collect into a set.
	 */
	private static SqlBuilder getSelectTrackerSqlBuilder(String voucherOperationKey, String entityKey, List<Object> gids) {
		// 使用凭证ID列表查询捕获跟踪表。
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fsourcebillid from t_ai_daptracker where ");
		sqlBuilder.appendIn(" fvoucherid", gids.toArray());
		sqlBuilder.append(" and fbilltype = ?",new Object[] {entityKey});
		if (StringUtils.isNotBlank(voucherOperationKey)) {
			sqlBuilder.append(" and foper = ?",new Object[] {voucherOperationKey});
		}
		sqlBuilder.append(" union all");
		sqlBuilder.append(" select FSRC_BILLID fsourcebillid from t_fah_evt_tracker where ");
		sqlBuilder.appendIn("FGL_HEADER_ID ", gids.toArray());
		sqlBuilder.append(" and fsrc_billtype = ?",new Object[] {entityKey});
		sqlBuilder.append(" and fstatus = ?",new Object[] {"4"});
		return sqlBuilder;
	}

	/**
	 * Exact billno match against every value, unlike the like branch, which uses only the first.
	 * Null or empty values yield no filter.
	 */
	private QFilter getEqualFilter(String billEntityId, List<String> values, String voucheridField, String voucherOperationKey) {
		if(values == null || values.size() == 0) {
			return null;
		}
		if (StringUtils.isNotBlank(voucheridField)) {
			try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
				es.setSkipExceedLimit(true);
				List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
						new QFilter[] { new QFilter("billno", "in", values) }, null, -1);
				// Voucher-field path: filters the bill's column directly with the matched voucher
				// ids, and no tracker lookup is made.
				return new QFilter(voucheridField, "in", glVoucherids);
			}
		} else {
			Set<Long> billids = new HashSet<>(8);
			try (ExceedShardingQueryLimit es = ExceedShardingQueryLimit.create()) {
				es.setSkipExceedLimit(true);
				List<Object> glVoucherids = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
						new QFilter[] { new QFilter("billno", "in", values) }, null, -1);
				if (glVoucherids != null && glVoucherids.size() > 0) {
					// Tracker path: voucher ids are batched, and each batch's bill ids are merged
					// into one set before building the id filter.
					List<List<Object>> pts = DapBuildVoucherCommonUtil.splitbatch(glVoucherids, 999);
					for (List<Object> gids : pts) {
						// 使用凭证ID列表查询捕获跟踪表。soureBillId可能重复，使用Set去重。
						queryBillIds(billids, getSelectTrackerSqlBuilder(voucherOperationKey, billEntityId, gids));
					}
				}
			}
			return new QFilter("id", "in", billids);
		}
	}

	/**
	 * Runs the tracker SQL on the "ai" route and adds each row's fsourcebillid to the caller's
	 * set. The set removes ids repeated across batches or union parts, and try-with-resources
	 * closes the DataSet.
	 */
	private void queryBillIds(Set<Long> billids, SqlBuilder sqlBuilder) {
		try (DataSet qd = DB.queryDataSet(this.getClass().getName(), DBRoute.of("ai"), sqlBuilder)) {
			Iterator<Row> it = qd.iterator();
			while (it.hasNext()) {
				Row row = it.next();
				billids.add(row.getLong("fsourcebillid"));
			}
		}
	}

	@Override
	public PackageDataServiceResults packageData(PackageDataServiceIn packageDataServiceIn) {
		// The column description is cast to VoucherNoColumnDesc, so any other description type
		// throws ClassCastException.
		return new PackageDataServiceResults(VoucherNoUtil.getVoucherNumber(packageDataServiceIn.getPks(),
				packageDataServiceIn.getEntityId(), (VoucherNoColumnDesc) packageDataServiceIn.getAbstractColumnDesc()));
	}

	@Override
	public FormShowParameter getFormShowParameter(ListFormShowParameterIn listFormShowParameterIn) {
		// Reads operationKey and voucherFieldId under the same keys search uses, so the form
		// opened from a cell matches the filtering rules.
		return VoucherNoUtil.getFormShowParameter(listFormShowParameterIn.getBillId(),
				listFormShowParameterIn.getEntityId(), (String) listFormShowParameterIn.getFormShowParameterIn().get("operationKey"),
				(String) listFormShowParameterIn.getFormShowParameterIn().get("voucherFieldId"));
	}
}
