/*
 * Static entry points for recording voucher-generation error messages, keyed by a single event id
 * or a set of them, together with an XLA error code, a message or stack text, and a report
 * context. A class-level logger is shared by all of them.
 */
package kd.fi.v2.fah.event.mservice.util;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.models.xla.GenerateXLAErrorCode;
import kd.fi.v2.fah.task.context.BuildVoucherReportInfoContext;

public class XLAErrorMessageUtils {
    private static final Log logger = LogFactory.getLog(XLAErrorMessageUtils.class);


    public static void genErrorMessage(Long eventId, GenerateXLAErrorCode xlaError, BuildVoucherReportInfoContext reportContext){

    }

    public static void genHasBuildXLAErrorMessage(Long eventId, Object errorMessage, String  transId){

    }

    public static void genBatchErrorMessage(Set<Long> eventIds, GenerateXLAErrorCode xlaError, BuildVoucherReportInfoContext reportContext){

    }

    public static void genStackErrorMessage(Set<Long> eventIds, String message, String stackError, BuildVoucherReportInfoContext reportContext){

    }

}
