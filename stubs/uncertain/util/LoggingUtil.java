// Stand-in for the host framework's logging helper.
package uncertain.util;

import java.util.logging.Level;

import uncertain.logging.ILogger;

public class LoggingUtil {

    public static void logException(Throwable thrown, ILogger logger) {
        logger.log(Level.SEVERE, String.valueOf(thrown.getMessage()), thrown);
    }
}
