/*
 * Declares lookups between bills and vouchers: bill names that can build vouchers, voucher ids per
 * bill id, source bill ids keyed by string per voucher, and relation DTOs chosen by voucher ids,
 * bill type or bill ids.
 */
package kd.fi.ai.service;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;

/**
 * 描述: 单据与凭证关系的查询服务
 */
public interface DapQueryDataService {

    Set<String> getCanBuildVoucherBillNames();

    Map<Long, Set<Long>> getVoucherInfofromBill(String billName, Collection<Long> ids);

    Map<String, Set<Long>> getSourceBillInfoByVchId(Long vchId);

    Map<String, Set<Long>> getSourceBillInfoByVchIdSet(Collection<Long> vchIds);

    BillToVchRelationDto getBillToVchRelationDtoByVchIDSet(Collection<Long> voucherIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeVchIDSet(String billType, Collection<Long> voucherIds);

    BillToVchRelationDto getBillToVchReDtoByBillTypeAndIds(String billType, Collection<Long> billIds);
}
