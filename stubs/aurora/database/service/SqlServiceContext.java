// Stand-in for the host framework's SQL service context: named connections kept in a context map.
package aurora.database.service;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import uncertain.composite.CompositeMap;
import uncertain.ocm.IObjectRegistry;

public class SqlServiceContext {

    private final CompositeMap context;

    private SqlServiceContext(CompositeMap context) {
        this.context = context;
    }

    public static SqlServiceContext createSqlServiceContext(CompositeMap context) {
        return new SqlServiceContext(context);
    }

    public Connection getNamedConnection(String name) {
        return (Connection) context.get(key(name));
    }

    /** Opens a connection from the DataSource that the registry holds and keeps it under the name. */
    public void initConnection(IObjectRegistry registry, String name) throws SQLException {
        DataSource dataSource = registry.lookup(DataSource.class);
        if (dataSource == null) throw new SQLException("No DataSource in the object registry");
        context.put(key(name), dataSource.getConnection());
    }

    private static String key(String name) {
        return "sql.connection." + name;
    }
}
