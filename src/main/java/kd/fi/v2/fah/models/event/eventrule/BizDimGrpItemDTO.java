/*
 * Mutable description of one dimension in a business dimension group type: ids, position in the
 * group, data type, number, data table column alias and referenced entity number.
 */
package kd.fi.v2.fah.models.event.eventrule;

import java.io.Serializable;

import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;

/**
 * 业务维度组类型中的一个维度
 */
public class BizDimGrpItemDTO implements Serializable {

    private Long id;
    private Long dimInnerId;
    /**
     * Defaults to 0 when never set, so an unset item reads as position 0.
     */
    private int seq;
    private DataValueTypeEnum dimDataType;
    private String number;
    private String alias;
    private String refEntityNum;

    /**
     * Returns the id typed as Object; null when never set.
     */
    public Object getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimInnerId() {
        return dimInnerId;
    }

    public void setDimInnerId(Long dimInnerId) {
        this.dimInnerId = dimInnerId;
    }

    /**
     * 维度在组内的序号，也是启用、必录标记的位置
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Same value as getSeq, so the position can be read under either name.
     */
    public int getIndex() {
        return seq;
    }

    public DataValueTypeEnum getDimDataType() {
        return dimDataType;
    }

    public void setDimDataType(DataValueTypeEnum dimDataType) {
        this.dimDataType = dimDataType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 维度在业务维度数据表中的列名
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Returns the referenced entity number typed as Object; null when never set.
     */
    public Object getRefEntityNum() {
        return refEntityNum;
    }

    public void setRefEntityNum(String refEntityNum) {
        this.refEntityNum = refEntityNum;
    }
}
