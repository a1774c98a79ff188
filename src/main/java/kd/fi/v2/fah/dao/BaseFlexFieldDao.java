package kd.fi.v2.fah.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;
import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;
import kd.fi.v2.fah.sqlbuilder.impl.BaseInsertSqlBuilder;

/**
 * Reads flex field configurations and writes the rows of insert builders.
 */
public class BaseFlexFieldDao {

    /**
     * The structure of a value mapping (fah_valmap_struc) chosen by the filter, with its input
     * fields.
     */
    public static MappingStructureMeta loadFlexFieldGrpCfgByMappingType(QFilter filter) {
        MappingStructureMeta meta = new MappingStructureMeta();
        for (DynamicObject row : QueryServiceHelper.query("fah_valmap_struc", "inputentry.id,inputentry.flexfield",
                filter.toArray())) {
            if (row.getLong("inputentry.id") != 0L) {
                meta.getInputParamMeta().add(new FlexFieldCfg(row.getLong("inputentry.id"), row.getString("inputentry.flexfield")));
            }
        }
        return meta;
    }

    /**
     * Inserts the builder's finished rows; no rows, no statement.
     */
    public static int[] doInsert(BaseInsertSqlBuilder builder) {
        if (builder.getSqlParamRowCnt() == 0) {
            return new int[0];
        }
        return DB.executeBatch(FAHCommonConstant.AI, builder.getInsertSql(), builder.getSqlParams());
    }
}
