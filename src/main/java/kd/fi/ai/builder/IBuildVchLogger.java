package kd.fi.ai.builder;

/**
 * The log of one build run.
 */
public interface IBuildVchLogger {

    void WriteInfoLog(String msg);

    void WriteWarnLog(String msg);

    void WriteErrorLog(String msg);

    void WriteErrorLog(Throwable e);
}
