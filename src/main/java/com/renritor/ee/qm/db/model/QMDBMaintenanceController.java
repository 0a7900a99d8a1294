/*
 * Declares the maintenance operations on an internal database configured by an
 * InternalDatabaseConfig subtype: backup to a given path, repair, compact and clean, each taking a
 * progress monitor and reporting failure as DBException.
 */
package com.renritor.ee.qm.db.model;

import java.nio.file.Path;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.InternalDatabaseConfig;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface QMDBMaintenanceController<T extends InternalDatabaseConfig> {

    void backup(@NotNull DBRProgressMonitor monitor, @NotNull Path backupPath) throws DBException;

    void repair(@NotNull DBRProgressMonitor monitor) throws DBException;

    void compact(@NotNull DBRProgressMonitor monitor) throws DBException;

    void clean(@NotNull DBRProgressMonitor monitor) throws DBException;
}
