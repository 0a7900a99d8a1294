/* Stand-in for the host application's API (not the real host code): a manual-commit transaction on a JDBC connection. */
package org.jkiss.dbeaver.model.impl.jdbc.exec;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Switches auto-commit off while open. Closing it rolls back what was not committed and switches auto-commit back
 * on. On a connection that already had auto-commit off, the caller owns the transaction and close does nothing.
 */
public class JDBCTransaction implements AutoCloseable {

    private final Connection connection;
    private final boolean ownsTransaction;

    public JDBCTransaction(Connection connection) throws SQLException {
        this.connection = connection;
        this.ownsTransaction = connection.getAutoCommit();
        if (ownsTransaction) {
            connection.setAutoCommit(false);
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    @Override
    public void close() throws SQLException {
        if (!ownsTransaction || connection.isClosed()) {
            return;
        }
        try {
            // Nothing is left to undo after a commit or rollback, so this only discards unfinished work.
            connection.rollback();
        } finally {
            connection.setAutoCommit(true);
        }
    }
}
