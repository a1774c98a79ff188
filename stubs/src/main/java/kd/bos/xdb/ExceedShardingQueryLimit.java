// Stand-in for the platform class: lifts the row limit of queries over database shards; the stand-in's one database has no shards and no limit.
package kd.bos.xdb;

public class ExceedShardingQueryLimit implements AutoCloseable {

    public static ExceedShardingQueryLimit create() {
        return new ExceedShardingQueryLimit();
    }

    public void setSkipExceedLimit(boolean skip) {
    }

    @Override
    public void close() {
    }
}
