// Stand-in for the platform class: kd.bos.ext.fi.ai.dap.customfilter.RelationBillCustomFilterImpl.
package kd.bos.ext.fi.ai.dap.customfilter;

import kd.bos.orm.query.QFilter;

public class RelationBillCustomFilterImpl {

    /**
     * The extra filter that extensions put on the related bills of a type: none is registered here.
     */
    public QFilter getRelationBillCustomFilter(String billType) {
        return null;
    }
}
