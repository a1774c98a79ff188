/*
 * Single-method contract for a unit of work that returns its result from call.
 */
package kd.fi.v2.fah.task.common;

/**
 * 数据处理任务
 */
public interface IFahDataWorkTask<R> {

    R call();
}
