/*
 * Two overloads return id collections; one also takes a bill entity name and a rule id.
 */
package kd.fi.ai.service;

import java.util.Collection;
import java.util.Set;

/**
 * 由事件生成XLA数据
 */
public interface IBuildXLADataService {

    Collection<Long> generateXLAData(String billEntityName, Long ruleId, Set<Long> eventIds);

    Collection<Long> generateXLAData(Collection<Long> eventIds);
}
