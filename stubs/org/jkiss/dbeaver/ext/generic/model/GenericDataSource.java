/* Stand-in for the host application's API (not the real host code): a generic JDBC data source that opens its connections through openConnection. */
package org.jkiss.dbeaver.ext.generic.model;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/** The host reaches the database through {@link #openContext}; a subclass decides where connections come from. */
public abstract class GenericDataSource {

    private static final Log log = Log.getLog(GenericDataSource.class);

    protected GenericDataSource(
        DBRProgressMonitor monitor,
        DBPDataSourceContainer container,
        GenericMetaModel metaModel,
        GenericSQLDialect dialect
    ) throws DBException {
    }

    /** Opens a connection for {@code purpose}; closing the context gives it back through closeConnection. */
    public JDBCExecutionContext openContext(DBRProgressMonitor monitor, String purpose) throws DBCException {
        JDBCExecutionContext context = new JDBCExecutionContext(purpose, this::closeConnection);
        context.connect(openConnection(monitor, context, purpose));
        return context;
    }

    protected abstract Connection openConnection(DBRProgressMonitor monitor, JDBCExecutionContext context, String purpose)
        throws DBCException;

    public boolean closeConnection(Connection connection, String purpose, boolean doRollback) {
        try {
            if (doRollback && !connection.getAutoCommit()) {
                connection.rollback();
            }
            connection.close();
            return true;
        } catch (SQLException e) {
            log.warn("Error closing " + purpose + " connection", e);
            return false;
        }
    }
}
