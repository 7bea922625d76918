// Stand-in for the host framework's web start-up: creates the engine of a web application when it
// starts, with the Oracle stand-in as its DataSource.
package aurora.service.http;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oraclestub.OracleOnH2;
import uncertain.core.UncertainEngine;

public class WebContextInit implements ServletContextListener {

    private static final String ENGINE = WebContextInit.class.getName() + ".engine";

    public void contextInitialized(ServletContextEvent event) {
        UncertainEngine engine = new UncertainEngine();
        try {
            engine.getObjectRegistry().register(OracleOnH2.createDataSource());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        event.getServletContext().setAttribute(ENGINE, engine);
    }

    public void contextDestroyed(ServletContextEvent event) {
    }

    public static UncertainEngine getUncertainEngine(ServletContext servletContext) {
        return (UncertainEngine) servletContext.getAttribute(ENGINE);
    }
}
