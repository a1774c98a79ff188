/*
 * Turns one batch of source rows into XLA head and line insert parameters. For each
 * account-purpose group, field handles marked for batch value retrieval first run over the whole
 * batch; then each row gives one head call and one line call per rule line config. The source,
 * entry and optional sub-entry IDs come from the row at positions given by the field aliases.
 */
package kd.fi.v2.fah.event.mservice.service;

import java.util.List;

import kd.fi.v2.fah.event.mservice.context.SingleXLATaskContext;
import kd.fi.v2.fah.event.mservice.util.BuildXLADataUtil;
import kd.fi.v2.fah.models.xla.XLARuleAcctPurpGroup;
import kd.fi.v2.fah.models.xla.XLARuleLineConfig;

/**
 * @Description 单个执行任务
 *
 */
public class GenerateXLASingleTask {

    private SingleXLATaskContext schema;

    public GenerateXLASingleTask(SingleXLATaskContext schema){
        this.schema = schema;
    }

    /**
     * 生成xla数据
     */
    public void generateXLAData(){
        // An incomplete context makes the whole call a silent no-op.
        if(!checkSchema()){
            return;
        }
        List<XLARuleAcctPurpGroup> xlaRuleAcctPurpGroup = schema.getXlaRuleAcctPurpGroup();
        for(XLARuleAcctPurpGroup apGroup: xlaRuleAcctPurpGroup){
            // The batch handles run once per purpose group, so a rule with two groups runs them
            // twice over the same rows.
            List<XLARuleLineConfig> xlaRuleLineCol = apGroup.getXlaRuleLineCol();

            // 提前批量获取数据
            xlaRuleLineCol.stream().forEach(lineConfig->
                lineConfig.getFieldHandle().stream()
                    .filter(fieldHandle -> fieldHandle.getGetValueHandle().isBatchGetValue())
                        .forEach(handle->
                            handle.batchExecute(schema.getValues(), schema.getFieldAliasInfos())
                        )
            );

            // Output grows with rows times purpose groups: 1000 rows and 2 groups give 2000 head
            // calls, and with 3 line configs per group 6000 line calls.
            for (Object[] data:schema.getValues()) {
                // 获取来源列
                Long srcId = (Long) data[schema.getFieldAliasInfos().get(schema.getMainEntityKey().getMainKey()).getReadPos()];
                // getReadPos is the column index in the row array, and the cast needs that column
                // to hold a Long.
                Long srcEntryId = (Long) data[schema.getFieldAliasInfos().get(schema.getMainEntityKey().getMainEntryKey()).getReadPos()];
                // Stays 0 when the key has no sub-entry key.
                Long srcEnteryId_real = 0L;
                // 存在子分录时取分录ID
                if(schema.getMainEntityKey().getSubEntryKey()!=null){
                    // When a sub-entry key is set, the entry-key column supplies the ID passed on
                    // to every line of this row.
                    srcEnteryId_real = (Long) data[schema.getFieldAliasInfos().get(schema.getMainEntityKey().getEntryKey()).getReadPos()];
                }

                // 生成XLA头单据数据
                BuildXLADataUtil.generateXLAHead(srcId,srcEntryId, schema.getXlaContext(), schema.getXLAHeadData(),
                        apGroup,data,schema.getFieldAliasInfos(), schema.getIsPreview(),schema.getRequestId());
                // 生成XLA分录单据数据
                for(XLARuleLineConfig ruleLine: xlaRuleLineCol){
                    // Every line of this group receives the group's account purpose ID.
                    BuildXLADataUtil.generateXLALine(srcId, srcEntryId,srcEnteryId_real, schema.getXlaContext(),
                            schema.getXLALineData(),ruleLine,data,schema.getFieldAliasInfos(),apGroup.getAcctPurposeId());
                }
            }
        }
    }

    private boolean checkSchema(){
        if(schema==null){
            return false;
        }
        // A batch with no rows, a missing builder, no purpose groups or no field aliases makes
        // generateXLAData skip all work.
        if(schema.getValues().size()==0 || schema.getXLAHeadData()==null || schema.getXLALineData()==null
        || schema.getXlaRuleAcctPurpGroup().isEmpty() || schema.getFieldAliasInfos().isEmpty()){
            return false;
        }
        return true;
    }
}
