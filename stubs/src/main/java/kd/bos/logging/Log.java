// Stand-in for the platform interface: a logger; {} in a message takes the next argument.
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    void info(String message);

    void info(String message, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);

    void error(String message, Object... args);
}
