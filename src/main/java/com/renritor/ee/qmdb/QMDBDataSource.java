/*
 * Plugs the QM embedded database into the generic JDBC data source model, using a plain generic
 * SQL dialect. Connections come from the embedded database held by the QMDBModel singleton rather
 * than being opened through a driver. Closing them does nothing and reports success.
 */
package com.renritor.ee.qmdb;

import com.renritor.ee.qmdb.model.QMDBModel;
import com.renritor.ee.qmdb.server.EmbeddedDatabase;

import java.sql.Connection;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSQLDialect;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class QMDBDataSource extends GenericDataSource {
    public QMDBDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container, GenericMetaModel metaModel) throws DBException {
        super(monitor, container, metaModel, new GenericSQLDialect());

    }

    @Override
    protected Connection openConnection(@NotNull DBRProgressMonitor monitor, @Nullable JDBCExecutionContext context, @NotNull String purpose) throws DBCException {
        EmbeddedDatabase db = QMDBModel.getInstance().getEmbeddedDatabase();
        // A null database means the embedded server is not available, so opening fails with a
        // DBCException instead of handing back a null connection.
        if (db == null) {
            throw new DBCException("QM embedded database is down");
        }
        return db.getConnection();
    }

    /**
     * Neither closes nor rolls back the connection, whatever doRollback says; returning true
     * reports the close as done.
     */
    @Override
    public boolean closeConnection(Connection connection, String purpose, boolean doRollback) {
        // Keep connection as is
        return true;
    }
}
