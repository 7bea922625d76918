// Stand-in for the host framework's logger.
package uncertain.logging;

import java.util.logging.Level;

public interface ILogger {

    void log(Level level, String message, Throwable thrown);
}
