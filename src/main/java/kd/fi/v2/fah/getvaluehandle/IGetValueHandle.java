/*
 * Single-method interface that reads one value from a query row using the field alias lookup;
 * GetValueHandleFactory returns it as a lambda.
 */
package kd.fi.v2.fah.getvaluehandle;

import kd.bos.algo.Row;
import kd.fi.v2.fah.models.event.eventrule.FieldAliasInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;

/**
 * 从来源单据的查询行取值
 */
public interface IGetValueHandle {

    Object getValue(Row row, BaseMutableArrayMapStorage<String, FieldAliasInfo> fieldAliasInfos);
}
