/*
 * XLARuleThreadCache matches stored data type text against these constant names exactly.
 */
package kd.fi.v2.fah.constant.enums;

/**
 * 业务维度的数据类型
 */
public enum DataValueTypeEnum {
    BaseProp, AssistProp, String, Bool, Date, Decimal
}
