/*
 * Queries source bill data by primary key through the platform's query service. The factory only
 * wraps a bill type in a BillDataSource. Each query looks up that entity's primary key name from
 * metadata, filters it with "in" on the given ids and returns a DataSet with the requested fields,
 * ordering and row limit.
 */
package kd.fi.v2.fah.datasource;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据取数：按主键（及附加条件）查询来源单据
 */
public class QueryDataSourceFactory {

    public static BillDataSource getQueryDataSource(String billType) {
        return new BillDataSource(billType);
    }

    public static class BillDataSource {

        private final String billType;

        BillDataSource(String billType) {
            this.billType = billType;
        }

        public DataSet queryBillDataInfo(List<Long> billIds, QFilter filter, String select, String orderBy, int top) {
            QFilter pkFilter = new QFilter(EntityMetadataCache.getDataEntityType(billType).getPrimaryKey().getName(), "in", billIds);
            // With no extra filter only the key filter is passed; otherwise the key filter and the
            // extra filter are passed together.
            QFilter[] filters = null == filter ? pkFilter.toArray() : new QFilter[]{pkFilter, filter};
            return QueryServiceHelper.queryDataSet(QueryDataSourceFactory.class.getName(), billType, select, filters, orderBy, top);
        }

        public DataSet queryDataFromSelector(List<Object> billIds, String select, String orderBy, int top) {
            // Same key filter as queryBillDataInfo, but ids are typed as Object and no extra
            // filter is allowed.
            QFilter pkFilter = new QFilter(EntityMetadataCache.getDataEntityType(billType).getPrimaryKey().getName(), "in", billIds);
            return QueryServiceHelper.queryDataSet(QueryDataSourceFactory.class.getName(), billType, select, pkFilter.toArray(), orderBy, top);
        }
    }
}
