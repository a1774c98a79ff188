// Stand-in for the platform class: kd.bos.xdb.hint.HintCondition, a sharding hint.
package kd.bos.xdb.hint;

public class HintCondition {

    public HintCondition(String field, String compare, Object value) {
    }
}
