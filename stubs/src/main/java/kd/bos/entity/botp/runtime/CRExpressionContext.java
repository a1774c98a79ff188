// Stand-in for the platform class: kd.bos.entity.botp.runtime.CRExpressionContext
package kd.bos.entity.botp.runtime;

/**
 * What a formula function may read beside its arguments: the source and target rows of a bill
 * conversion. Voucher building passes none.
 */
public class CRExpressionContext {

    public CRExpressionContext(Object sourceRow, Object targetRow, Object option) {
    }
}
