package kd.fi.ai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchTplExpression;

/**
 * Maps the fields of a parent bill type, for which a template is written, to those of a bill type
 * built with it.
 */
public class FieldReplaceUtil {

    /**
     * The parent bill's fields to the bill's, as the bill's ai_dapconfig with that parent lists them;
     * empty when it lists none.
     */
    public static Map<String, String> getCommonAndSourceFieldcol(String parentBill, String bill) {
        Map<String, String> fields = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_dapconfig", "fieldmapentry.parentfield,fieldmapentry.billfield",
                new QFilter[]{new QFilter("billentity", "=", bill), new QFilter("parentbill", "=", parentBill)})) {
            if (row.getString("fieldmapentry.parentfield") != null) {
                fields.put(row.getString("fieldmapentry.parentfield"), row.getString("fieldmapentry.billfield"));
            }
        }
        return fields;
    }

    /**
     * The condition with the parent bill's fields, as whole names, replaced by the bill's.
     */
    public static VchTplExpression replaceFilterSet(VchTplExpression filterSet, Map<String, String> fields) {
        VchTplExpression replaced = new VchTplExpression();
        replaced.setExpression(replaceFields(filterSet.getExpression(), fields));
        replaced.setFilterCondition(replaceFields(filterSet.getFilterCondition(), fields));
        return replaced;
    }

    private static String replaceFields(String formula, Map<String, String> fields) {
        if (formula == null) {
            return null;
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            formula = formula.replaceAll("(?<![\\w.])" + Pattern.quote(field.getKey()) + "(?![\\w])", Matcher.quoteReplacement(field.getValue()));
        }
        return formula;
    }
}
