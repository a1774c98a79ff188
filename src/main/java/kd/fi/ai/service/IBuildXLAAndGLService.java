/*
 * One call takes a bill type, bill ids and a parameter string, and returns a string.
 */
package kd.fi.ai.service;

import java.util.Collection;

/**
 * 由单据生成事件、XLA数据与总账凭证
 */
public interface IBuildXLAAndGLService {

    String buildXLAAndGL(String billType, Collection<Long> billIds, String paramStr);
}
