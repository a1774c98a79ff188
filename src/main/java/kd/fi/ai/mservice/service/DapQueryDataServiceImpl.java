/*
 * Answers voucher-generation lookups for business bills: which bill entities are configured to
 * generate vouchers, and which vouchers and source bills are linked to each other. Most methods
 * split their id input into batches of 1000, query FahAiTrackerDao once per batch and merge the
 * results by key, so callers get one map however many batches ran. The batching methods return an
 * empty result for null or empty input before any query runs.
 */
package kd.fi.ai.mservice.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.fi.ai.service.DapQueryDataService;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.dao.FahAiTrackerDao;

/**
 *  描述: 查询service层
 *  1.查询服务层,现在主要为了过滤掉不能生成凭证的数据.
 *  2.查询服务层,现在主要为了取出源单数据列表的凭证id列表.
 **/
public class DapQueryDataServiceImpl implements DapQueryDataService {


    @Override
    public Set<String> getCanBuildVoucherBillNames() {
        // Collects the distinct bill entity names from DAP config rows flagged fisdap = '1',
        // queried on the fi route; try-with-resources closes the DataSet even if reading fails.
        Set<String> billTypes = new HashSet<>(16);
        String sql = "select distinct fbillentity from t_ai_dapconfig where fisdap = '1'";
        try (final DataSet dataSet = DB.queryDataSet("kd.fi.ai.mservice.service.DapQueryDataServiceImpl",DBRoute.of("fi"),sql)) {
            Iterator<Row> iterator = dataSet.iterator();
            while(iterator.hasNext()){
                Row row = iterator.next();
                String billType = row.getString("fbillentity");
                billTypes.add(billType);
            }
        }
        return billTypes;
    }

    /**
     *  描述: 由单据id集合分批获取生成的凭证与单据id的对应关系
     **/
    @Override
    public Map<Long, Set<Long>> getVoucherInfofromBill(String billName, Collection<Long> ids) {
        //参数校验
        if(billName == null || null == ids || ids.isEmpty()) {
            // Collections.EMPTY_MAP is immutable, so callers cannot add to the result on this
            // path; a null billName also ends here.
            return Collections.EMPTY_MAP;
        }
        //结果
        Map<Long, Set<Long>> result = new HashMap<>(ids.size());

        // Splits the ids into batches of 1000 with splitCollection and sends each batch to the
        // tracker DAO as a separate query.
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(ids, 1000);
        for(Collection<Long> idSet : splitSet){
            //根据源单据id集合,获取对应的生成的凭证id集合.
            Map<Long, Set<Long>> voucherIdBillIds = FahAiTrackerDao.getVoucherIdAndBillIdsByTracker(billName, idSet);
            for (Map.Entry<Long, Set<Long>> entry : voucherIdBillIds.entrySet()) {
                // Merges by key across batches: if one batch returns key 7 -> {1, 2} and another
                // returns 7 -> {3}, the result holds 7 -> {1, 2, 3}.
                result.computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                        .addAll(entry.getValue());
            }
        }
        return result;
    }

    @Override
    public Map<String, Set<Long>> getSourceBillInfoByVchId(Long vchId) {
        // A single-voucher lookup passed straight to the DAO, with no null check and no batching.
        return FahAiTrackerDao.getBillTypeAndIdsByVoucherId(vchId);
    }

    /**
     * 按凭证id集合分批查询来源单据类型及单据id
     */
    @Override
    public Map<String, Set<Long>> getSourceBillInfoByVchIdSet(Collection<Long> vchIds) {
        //参数校验
        if(null == vchIds || vchIds.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        //结果
        Map<String, Set<Long>> result = new HashMap<>(vchIds.size());
        // Uses the same batch-and-merge as getVoucherInfofromBill but keys by bill type, so ids of
        // one bill type from different voucher batches end up in one set.
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(vchIds, 1000);
        for(Collection<Long> idSet : splitSet){
            Map<String, Set<Long>> billTypeAndBillIds = FahAiTrackerDao.getBillTypeAndIdsByVoucherIdSet(idSet);
            for(Map.Entry<String, Set<Long>> entry : billTypeAndBillIds.entrySet()){
                result.computeIfAbsent(entry.getKey(), k -> new HashSet<>())
                        .addAll(entry.getValue());
            }
        }
        return result;
    }

    /**
     * 根据凭证id集合返回dto对象
     */
    @Override
    public BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Collection<Long> voucherIds) {
        if(null == voucherIds || voucherIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        // Delegates with a null bill type; the delegate repeats the empty check made above.
        return getBillToVchReDtoByBillTypeVchIDSet(null, voucherIds);
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Collection<Long> voucherIds){
        if(null == voucherIds || voucherIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        BillToVchRelationDto billToVchRelationDto = new BillToVchRelationDto();
        Map<String, List<Long[]>> listMap = new HashMap<>(voucherIds.size());
        // Lists of Long[] are joined per key across batches without removing duplicates, so their
        // order follows batch order.
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(voucherIds, 1000);
        for(Collection<Long> idSet : splitSet){
            Map<String, List<Long[]>> billInfo = FahAiTrackerDao.getBillToVchRelationDtoByVchIDSet(billType, idSet);
            for(Map.Entry<String, List<Long[]>> entry : billInfo.entrySet()){
                listMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        billToVchRelationDto.setDatas(listMap);
        return billToVchRelationDto;
    }

    @Override
    public BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType,Collection<Long> billIds){
        if(null == billIds || billIds.isEmpty()) {
            return new BillToVchRelationDto();
        }
        BillToVchRelationDto billToVchRelationDto = new BillToVchRelationDto();
        Map<String, List<Long[]>> listMap = new HashMap<>(billIds.size());
        // Same batching as above, but driven by bill ids within the given bill type.
        List<Collection<Long>> splitSet = DapBuildVoucherCommonUtil.splitCollection(billIds, 1000);
        for(Collection<Long> idSet : splitSet){
            Map<String, List<Long[]>> billInfo = FahAiTrackerDao.getBillToVchReDtoByBillTypeAndIds(billType, idSet);
            for(Map.Entry<String, List<Long[]>> entry : billInfo.entrySet()){
                listMap.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        billToVchRelationDto.setDatas(listMap);
        return billToVchRelationDto;
    }

}
