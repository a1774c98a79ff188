// Stand-in for the platform class: the code rule service, which hands out and takes back bill numbers.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /**
     * The next number of an entity for an org.
     */
    String getNumber(String entity, DynamicObject data, String orgId);

    void recycleNumber(String entity, DynamicObject data, String orgId, String number);
}
