/*
 * One call takes a bill number, bill ids and an extra argument, and returns a string.
 */
package kd.fi.ai.service;

import java.util.Collection;

/**
 * 冲销单据的总账凭证与XLA数据
 */
public interface IReverseGLAndAcctJEService {

    String reverseGLAndAcctJE(String billNumber, Collection<Long> billIds, String additionalArg);
}
