package kd.fi.v2.fah.dao.biz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data model a record of accounting events belongs to.
 */
public class ExtDataModelHelper {

    /**
     * The model of an event (ai_event): its event class; an id that is no event belongs to no
     * model.
     */
    public static ModelIdAndBillType queryModelIdAndBillType(Object id) {
        DynamicObject event = QueryServiceHelper.queryOne("ai_event", "eventclass", new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
        return event == null ? new ModelIdAndBillType(null, 0L) : new ModelIdAndBillType("ai_event", event.getLong("eventclass"));
    }

    public static class ModelIdAndBillType {

        private final String billType;
        private final long modelId;

        public ModelIdAndBillType(String billType, long modelId) {
            this.billType = billType;
            this.modelId = modelId;
        }

        public String getBillType() {
            return billType;
        }

        public long getModelId() {
            return modelId;
        }
    }
}
