/*
 * Runs maintenance on the QM database, which is served by an H2 server, by sending control
 * commands through a stored procedure call and then cycling the server where needed. Backup,
 * repair, compact and clean each send one command through executeControlCommand, and each requires
 * a specific reply string. Repair, compact and clean then stop and restart the database through
 * the model and take its new data source. Clean also re-initializes the schema and checks that the
 * listed chat image files are gone. The dataSource field is mutable shared state, and it is null
 * between the stop and the restart.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.model.QMDBMaintenanceController;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.db.InternalProxyConnection;

public class QMDBServerMaintenanceController implements QMDBMaintenanceController<QMDatabaseConfig.H2DatabaseConfig> {

    private static final Log log = Log.getLog(QMDBServerMaintenanceController.class);

    private final QMDatabaseConfig.H2DatabaseConfig databaseConfig;
    private final QMDBModel model;

    /**
     * Not final because reconnectAfterMaintenance and clean replace it with the model's current
     * data source, and every control command reads whatever value it holds at call time.
     */
    private DataSource dataSource;

    public QMDBServerMaintenanceController(QMDBModel qmdbModel, QMDatabaseConfig.H2DatabaseConfig databaseConfig, DataSource dataSource) {
        this.model = qmdbModel;
        this.databaseConfig = databaseConfig;
        this.dataSource = dataSource;
    }

    /**
     * Returns the directory that contains the database file, not the file itself.
     */
    public Path getDatabasePath() {
        return databaseConfig.getDbFile().getParent();
    }

    public QMDatabaseConfig.H2DatabaseConfig getConfig() {
        return databaseConfig;
    }

    @Override
    public void backup(DBRProgressMonitor monitor, Path target) throws DBException {
        monitor.beginTask("Backup QMDB database", 1);
        monitor.subTask(target.toFile().getAbsolutePath());

        // Backup never stops the server, so there is no reconnect step, and only the exact reply
        // BACKUP_ACCEPTED counts as success.
        String result = executeControlCommand("BACKUP", target.toAbsolutePath().toString());
        if (!"BACKUP_ACCEPTED".equals(result)) {
            throw new DBException("Unexpected QMDB backup response: " + result);
        }

        monitor.worked(1);
    }

    @Override
    public void repair(DBRProgressMonitor monitor) throws DBException {
        // Three units of work: one for the request and two inside reconnectAfterMaintenance, for
        // the stop and the restart.
        monitor.beginTask("Repair QMDB database", 3);
        monitor.subTask("Request repair on QMDB server");

        String result = executeControlCommand("REPAIR", null);
        // MAINTENANCE_IN_PROGRESS is also accepted, so a request that finds maintenance already
        // running still goes on to reconnect instead of failing.
        if (!"REPAIR_ACCEPTED".equals(result) && !"MAINTENANCE_IN_PROGRESS".equals(result)) {
            throw new DBException("Unexpected QMDB repair response: " + result);
        }

        monitor.worked(1);

        // After the server shut down currently active connection will be corrupted and no new queries will work.
        // So we need to create a new connection to the server and restart it.
        reconnectAfterMaintenance(monitor, "repair");
    }

    @Override
    public void compact(DBRProgressMonitor monitor) throws DBException {
        monitor.beginTask("Compact QMDB database", 3);
        monitor.subTask("Request compact on QMDB server");

        String result = executeControlCommand("COMPACT", null);
        if (!"COMPACT_ACCEPTED".equals(result) && !"MAINTENANCE_IN_PROGRESS".equals(result)) {
            throw new DBException("Unexpected QMDB compact response: " + result);
        }

        monitor.worked(1);

        reconnectAfterMaintenance(monitor, "compact");
    }

    @Override
    public void clean(DBRProgressMonitor monitor) throws DBException {
        // Four units of work: the request, the stop, the restart and schema initialization.
        monitor.beginTask("Clean QMDB database", 4);
        // Image files are listed before the clean so that, once the clean is done, the code can
        // check that none of them still exist.
        List<Path> images = findChatImages();

        monitor.subTask("Request clean on QMDB server");
        String result = executeControlCommand("CLEAN", null);
        if (!"CLEAN_ACCEPTED".equals(result) && !"MAINTENANCE_IN_PROGRESS".equals(result)) {
            throw new DBException("Unexpected QMDB clean response: " + result);
        }

        monitor.worked(1);

        reconnectAfterMaintenance(monitor, "clean");

        monitor.subTask("Initialize schema");
        model.runWithLock(() -> {
            try {
                // The flag is true only when this call's own request was accepted, and false when
                // the server replied MAINTENANCE_IN_PROGRESS.
                model.initializeSchema("CLEAN_ACCEPTED".equals(result));
            } catch (SQLException e) {
                throw new DBException("Cannot init schema", e);
            }
        });
        // Reads the data source again after schema initialization, so the field matches what the
        // model holds at that point.
        this.dataSource = model.getDataSource();
        monitor.worked(1);
        // Any listed image that still exists fails the operation, even though the database work
        // has already completed.
        if (images.stream().anyMatch(Files::exists)) {
            throw new DBException("Some AI chat images were not deleted");
        }
    }

    private List<Path> findChatImages() throws DBException {
        QMChatImageArtifacts artifacts = model.getAIChatImageArtifacts();
        try {
            // With no image artifacts the list is empty, so the post-clean existence check cannot
            // fail.
            return artifacts == null ? List.of() : artifacts.findFiles();
        } catch (IOException e) {
            throw new DBException("Cannot read AI chat images", e);
        }
    }

    private void reconnectAfterMaintenance(DBRProgressMonitor monitor, String operation) throws DBException {
        // After the server shut down currently active connection will be corrupted and no new queries will work.
        // So we need to create a new connection to the server and restart it.
        monitor.subTask("Reconnect QMDB after " + operation);

        // Shutdown the server
        model.stopDatabase();
        // Cleared while the server is down; if startServerIfNeeded throws, the field stays null
        // until another reconnect succeeds.
        dataSource = null;
        monitor.worked(1);

        monitor.subTask("Wait for QMDB restart");

        model.startServerIfNeeded();
        dataSource = model.getDataSource();
        monitor.worked(1);
    }

    private Connection getConnection() throws SQLException {
        return new InternalProxyConnection(
            dataSource.getConnection(),
            databaseConfig
        );
    }

    private String executeControlCommand(String command, String payload) throws DBException {
        try (Connection dbCon = getConnection();
             PreparedStatement ps = dbCon.prepareStatement("CALL QMDB_CONTROL(?, ?)")) {
            ps.setString(1, command);
            ps.setString(2, payload);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // Only the first column of the first row is used as the reply; the caller
                    // compares it by exact string equality.
                    return rs.getString(1);
                }
                // DBException is not an SQLException, so this message reaches the caller without
                // being rewrapped by the catch below.
                throw new DBException("QMDB control command returned no rows");
            }
        } catch (SQLException e) {
            throw new DBException("Error running QMDB control command: " + command, e);
        }
    }

    @Override
    public String toString() {
        return databaseConfig.getResolvedUrl();
    }
}
