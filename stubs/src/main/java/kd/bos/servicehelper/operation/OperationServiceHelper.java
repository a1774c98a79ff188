// Stand-in for the platform class: runs an operation on bills by id: each id is checked, then the operation's data effect is done for the ids that pass.
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;

public class OperationServiceHelper {

    private static final Map<String, Function<Object, String>> VALIDATORS = new ConcurrentHashMap<>();

    /** Stand-in only: a check of each id of that operation on that entity; a message it returns fails the id. Null removes it. */
    public static void setValidator(String entity, String operation, Function<Object, String> validator) {
        if (validator == null) {
            VALIDATORS.remove(entity + "/" + operation);
        } else {
            VALIDATORS.put(entity + "/" + operation, validator);
        }
    }

    /**
     * An id fails when it has no row or the validator set for the operation fails it. For the
     * others: delete removes them with their entries, submit sets billstatus to B (numbering a bill
     * without a number), audit to C;
     * save and other operations change nothing. Success only when no id failed.
     */
    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        EntityMeta meta = type.getMeta();
        Set<String> existing = ORM.create().queryPrimaryKeys(entity, new QFilter(meta.pk.name, "in", pks).toArray(), null, -1)
                .stream().map(String::valueOf).collect(Collectors.toSet());
        Function<Object, String> validator = VALIDATORS.get(entity + "/" + operation);
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            String error = !existing.contains(String.valueOf(pk)) ? "The data of id " + pk + " does not exist."
                    : validator == null ? null : validator.apply(pk);
            if (error == null) {
                result.addSuccessPkId(pk);
            } else {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setPkValue(pk);
                info.setLevel(ErrorLevel.Error);
                info.setTitle(operation);
                info.setMessage(error);
                result.addErrorInfo(info);
            }
        }
        String status = "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : null;
        if ("delete".equals(operation)) {
            ORM.create().delete(type, result.getSuccessPkIds());
        } else if (status != null && meta.fields.containsKey("billstatus")) {
            if ("submit".equals(operation) && meta.fields.containsKey("billno")) {
                numberOnSubmit(entity, meta, result.getSuccessPkIds());
            }
            for (Object pk : result.getSuccessPkIds()) {
                DB.update(null, "update " + meta.table + " set " + meta.fields.get("billstatus").column + " = ? where "
                        + meta.pk.column + " = ?", new Object[] {status, pk});
            }
        }
        result.setBillCount(pks.length);
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n")));
        }
        return result;
    }

    /** A bill submitted without a number gets the next one of its entity's code rule for its org. */
    private static void numberOnSubmit(String entity, EntityMeta meta, List<Object> pks) {
        ICodeRuleService codeRule = ServiceFactory.getService(ICodeRuleService.class);
        for (DynamicObject bill : ORM.create().load(entity, pks)) {
            if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                String org = meta.fields.containsKey("org") ? String.valueOf(bill.get("org_id")) : "0";
                DB.update(null, "update " + meta.table + " set " + meta.fields.get("billno").column + " = ? where " + meta.pk.column + " = ?",
                        new Object[] {codeRule.getNumber(entity, bill, org), bill.getPkValue()});
            }
        }
    }
}
