/*
 * Declares one void call over bills of a type and a job context, so any results reach the caller
 * only through the given consumer.
 */
package kd.fi.ai.service;

import java.util.Collection;
import java.util.function.Consumer;

import kd.fi.v2.fah.event.EventGenerateParam;
import kd.fi.v2.fah.job.IFahJobContext;

/**
 * 分流：把单据分派给事件生成规则
 */
public interface IMatchEventRuleService {

    void dispatchSchemeEvtRules(String billType, Collection<Long> billIds, IFahJobContext fahJobContext, Consumer<EventGenerateParam> consumer);
}
