package kd.fi.ai.mservice.builder.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.SelectedSourceBill;

/**
 * Loads what a build run needs of a source bill type.
 */
public class SourceBillHelper {

    public static MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * The selected bills of a type with the type's DAP configuration; the templates are added by
     * the caller.
     */
    public SourceBillInfo LoadSourceBillInfor(SelectedSourceBill selectedBill) {
        SourceBillInfo info = new SourceBillInfo();
        info.setEntityNumber(selectedBill.getEntityNumber());
        info.setEventClassID(selectedBill.getEventClassId());
        info.getBillIds().addAll(selectedBill.getBillIds());
        info.setConfig(DapCache.getDapConfigCache(selectedBill.getEntityNumber(), selectedBill.getEventClassId()));
        return info;
    }
}
