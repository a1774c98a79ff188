/*
 * Declares voucher deletion for bills of a type with JSON parameters, returning a string.
 */
package kd.fi.ai.service;

import java.util.Set;

public interface IDeleteVoucherService {

    String deleteVoucher(String billType, Set<Long> billIds, String paramsJson);
}
