// Stand-in for the Oracle database: an H2 DataSource whose connections run the one Oracle block
// that the project uses in H2's call form; all other SQL passes unchanged. Its schema creates the
// attachment table and the encrypt_pkg.decode function, which reverses Base64 of the id's text.
// The JDBC URL is the system property ptl.db.url.
package oraclestub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

public class OracleOnH2 {

    public static final String DEFAULT_URL = "jdbc:h2:./target/ptl-db;AUTO_SERVER=TRUE";
    private static final String ORACLE_DECODE = "begin ? := encrypt_pkg.decode(?); end;";
    private static final String H2_DECODE = "{? = call encrypt_pkg.decode(?)}";
    private static final String SCHEMA = """
            CREATE TABLE IF NOT EXISTS fnd_atm_attachment(attachment_id BIGINT PRIMARY KEY,
                file_name VARCHAR(255), file_size INT, mime_type VARCHAR(100), file_path VARCHAR(1000));
            CREATE SCHEMA IF NOT EXISTS encrypt_pkg;
            CREATE ALIAS IF NOT EXISTS encrypt_pkg.decode FOR 'oraclestub.OracleOnH2.decode';
            """;

    /** ENCRYPT_PKG.DECODE */
    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /** Creates the schema where it is missing. */
    public static DataSource createDataSource() throws SQLException {
        JdbcDataSource h2 = new JdbcDataSource();
        h2.setURL(System.getProperty("ptl.db.url", DEFAULT_URL));
        h2.setUser("sa");
        try (Connection connection = h2.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(SCHEMA);
        }
        return proxy(DataSource.class, (proxy, method, args) -> {
            Object result = invoke(h2, method, args);
            return result instanceof Connection ? withOracleCall((Connection) result) : result;
        });
    }

    private static Connection withOracleCall(Connection connection) {
        return proxy(Connection.class, (proxy, method, args) -> {
            if (method.getName().equals("prepareCall") && ORACLE_DECODE.equals(args[0])) args[0] = H2_DECODE;
            return invoke(connection, method, args);
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(OracleOnH2.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
