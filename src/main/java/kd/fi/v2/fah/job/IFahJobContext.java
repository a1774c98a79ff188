/*
 * Read-only view of a request's settings and logger, given to building code; FahJobContext
 * implements it.
 */
package kd.fi.v2.fah.job;

import java.util.concurrent.atomic.AtomicInteger;

import kd.fi.v2.fah.log.FahBgTaskLogger;

/**
 * 一次事件生成请求的上下文
 */
public interface IFahJobContext {

    FahBgTaskLogger getFahBgTaskLogger();

    long getRequestId();

    int getBigEntrySizeConfig();

    boolean getFisPreview();

    AtomicInteger getPartitionGrpCode();
}
