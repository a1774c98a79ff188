package kd.fi.v2.fah.models.mapping.impl;

import kd.fi.v2.fah.models.flex.FlexFieldGrpCfg;

/**
 * The structure of a value mapping: the flex fields it maps from.
 */
public class MappingStructureMeta {

    private final FlexFieldGrpCfg inputParamMeta = new FlexFieldGrpCfg();

    public FlexFieldGrpCfg getInputParamMeta() {
        return inputParamMeta;
    }
}
