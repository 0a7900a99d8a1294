/*
 * Generic JDBC data source over the query manager database whose connections are supplied by the
 * shared QMDBModel. Opening a connection asks QMDBModel.getInstance() for one, and closing simply
 * closes it, so each execution context holds its own connection from the model.
 */
package com.renritor.ee.qm.db;

import com.renritor.ee.qm.db.impl.QMDBModel;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.generic.model.GenericDataSource;
import org.jkiss.dbeaver.ext.generic.model.GenericSQLDialect;
import org.jkiss.dbeaver.ext.generic.model.meta.GenericMetaModel;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class QMDBDataSource extends GenericDataSource {

    private static final Log log = Log.getLog(QMDBDataSource.class);

    public QMDBDataSource(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPDataSourceContainer container,
        @NotNull GenericMetaModel metaModel
    ) throws DBException {
        super(monitor, container, metaModel, new GenericSQLDialect());
    }

    @Override
    protected Connection openConnection(
        @NotNull DBRProgressMonitor monitor,
        @Nullable JDBCExecutionContext context,
        @NotNull String purpose
    ) throws DBCException {
        // The monitor, context and purpose are ignored; every context gets whatever connection the
        // model returns.
        return QMDBModel.getInstance().getDatabaseConnection();
    }

    @Override
    public boolean closeConnection(@NotNull Connection connection, String purpose, boolean doRollback) {
        // doRollback and purpose are ignored; a close failure is logged and reported as false
        // instead of being thrown.
        try {
            connection.close();
            return true;
        } catch (SQLException e) {
            log.error("Error closing qmdb connection", e);
            return false;
        }
    }
}
