// Stand-in for the host framework's logging context: a topic's logger writes to java.util.logging.
package uncertain.logging;

import java.util.logging.Logger;

import uncertain.composite.CompositeMap;

public class LoggingContext {

    public static ILogger getLogger(CompositeMap context, String topic) {
        return Logger.getLogger(topic)::log;
    }
}
