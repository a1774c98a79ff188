// Stand-in for the platform class: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String message, Object... args) {
                log(Level.INFO, message, args);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }

            @Override
            public void error(String message, Object... args) {
                log(Level.SEVERE, message, args);
            }

            // Arguments are spliced into the text here rather than by java.util.logging, whose own
            // formatting uses {0} style markers and would leave {} untouched.
            private void log(Level level, String message, Object[] args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                int from = 0;
                int arg = 0;
                // Each {} takes the next argument in order; once the arguments run out, any
                // further {} stays in the text as written.
                for (int at = message.indexOf("{}"); at >= 0 && arg < args.length; at = message.indexOf("{}", from)) {
                    text.append(message, from, at).append(args[arg++]);
                    from = at + 2;
                }
                text.append(message.substring(from));
                // A last Throwable argument is logged as the exception only when no {} consumed
                // it, so "failed {}" with just an exception prints the exception in the text
                // instead.
                Throwable thrown = args.length > arg && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
