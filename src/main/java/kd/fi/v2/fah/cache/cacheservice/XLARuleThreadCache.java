package kd.fi.v2.fah.cache.cacheservice;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpItemDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimGrpTypeCfgDTO;
import kd.fi.v2.fah.models.event.eventrule.BizDimTypeCustomCfgDTO;
import kd.fi.v2.fah.models.xla.XLARuleModelConfig;

import static kd.fi.v2.fah.cache.threadcache.EvtRuleThreadCache.rows;

/**
 * 核算规则与业务维度组类型，按线程缓存
 */
public class XLARuleThreadCache {

    /**
     * 事件生成规则对应的核算规则；没有时返回 null
     */
    public static XLARuleModelConfig getXLARuleModelConfigCached(Long eventRuleId) {
        return ThreadCache.get("fah.xlaRuleModel." + eventRuleId, () -> {
            List<Object[]> rules = rows("select fid, fnumber, fenable, fcompleteline from t_fah_acct_rule where fevtruleid = ? order by fid", eventRuleId);
            if (rules.isEmpty()) {
                return null;
            }
            Object[] r = rules.get(0);
            XLARuleModelConfig config = new XLARuleModelConfig();
            config.setId((Long) r[0]);
            config.setNumber((String) r[1]);
            config.setEnable("1".equals(r[2]));
            config.setCompleteLine("1".equals(r[3]));
            return config;
        });
    }

    public static BizDimGrpTypeCfgDTO getBizDimGrpTypeCfgCached(Long dimGrpTypeId) {
        return ThreadCache.get("fah.bizDimGrpType." + dimGrpTypeId, () -> {
            List<Object[]> types = rows("select fenable from t_fah_dimgrp_type where fid = ?", dimGrpTypeId);
            if (types.isEmpty()) {
                return null;
            }
            BizDimGrpTypeCfgDTO config = new BizDimGrpTypeCfgDTO();
            config.setId(dimGrpTypeId);
            config.setEnable("1".equals(types.get(0)[0]));
            for (Object[] i : rows("select fentryid, fseq, fdiminnerid, fdatatype, fnumber, falias, frefentity from t_fah_dimgrp_item where fid = ? order by fseq", dimGrpTypeId)) {
                BizDimGrpItemDTO item = new BizDimGrpItemDTO();
                item.setId((Long) i[0]);
                item.setSeq((Integer) i[1]);
                item.setDimInnerId((Long) i[2]);
                item.setDimDataType(DataValueTypeEnum.valueOf((String) i[3]));
                item.setNumber((String) i[4]);
                item.setAlias((String) i[5]);
                item.setRefEntityNum((String) i[6]);
                config.addItem(item);
            }
            for (Object[] c : rows("select forgid, fenabledflags, frequiredflags from t_fah_dimgrp_custom where fid = ?", dimGrpTypeId)) {
                config.getCustOrgLookupIdx().put((Long) c[0], new BizDimTypeCustomCfgDTO((String) c[1], (String) c[2]));
            }
            return config;
        });
    }
}
