/* Stand-in for the host application's API (not the real host code): one open JDBC connection of a data source, for one purpose. */
package org.jkiss.dbeaver.model.impl.jdbc;

import java.sql.Connection;

public class JDBCExecutionContext implements AutoCloseable {

    /** Gives a connection back to the data source that opened it. */
    @FunctionalInterface
    public interface ConnectionCloser {
        boolean closeConnection(Connection connection, String purpose, boolean doRollback);
    }

    private final String purpose;
    private final ConnectionCloser closer;
    private Connection connection;

    public JDBCExecutionContext(String purpose, ConnectionCloser closer) {
        this.purpose = purpose;
        this.closer = closer;
    }

    public void connect(Connection connection) {
        this.connection = connection;
    }

    /** The open connection, or null before connect and after close. */
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        if (connection != null) {
            closer.closeConnection(connection, purpose, false);
            connection = null;
        }
    }
}
