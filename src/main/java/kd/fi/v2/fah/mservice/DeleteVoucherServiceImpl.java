/*
 * Implements IDeleteVoucherService; deleteVoucher ignores its arguments and returns null.
 */
package kd.fi.v2.fah.mservice;

import java.util.Set;

import kd.fi.ai.service.IDeleteVoucherService;

public class DeleteVoucherServiceImpl implements IDeleteVoucherService {



    @Override
    public String deleteVoucher(String billType, Set<Long> billIds, String paramsJson) {
        return null ;

    }
}
