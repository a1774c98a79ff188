/*
 * Writes one build run's messages to the platform log. Each line starts with the run's transaction
 * id in brackets, so the lines of runs going on at the same time can be told apart.
 */
package kd.fi.ai.mservice.builder.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ai.builder.IBuildVchLogger;

/**
 * The log of a build run; each line carries the run's transaction id.
 */
public class BuildVchLogger implements IBuildVchLogger {

    private static final Log log = LogFactory.getLog(BuildVchLogger.class);

    private final String transId;

    public BuildVchLogger(String transId) {
        this.transId = transId;
    }

    @Override
    public void WriteInfoLog(String msg) {
        log.info("[" + transId + "] " + msg);
    }

    @Override
    public void WriteWarnLog(String msg) {
        // Warnings are written at info level and are marked only by the WARN word after the id.
        log.info("[" + transId + "] WARN " + msg);
    }

    @Override
    public void WriteErrorLog(String msg) {
        log.error("[" + transId + "] " + msg);
    }

    @Override
    public void WriteErrorLog(Throwable e) {
        log.error("[" + transId + "] " + e.getMessage(), e);
    }
}
