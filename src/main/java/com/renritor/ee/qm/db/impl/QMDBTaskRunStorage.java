/*
 * Stores task run history as rows of a QM_TASK_RUN table, keyed by workspace id and run id, using
 * JDBC connections taken from a QMDBModel. saveRun writes one snapshot through saveSnapshot, which
 * inserts a new row or overwrites an existing row only while its stored status is RUNNING, and
 * bindSnapshot fills the thirteen shared columns for both statements. Before answering, the run
 * and task-type queries go through prepareHistoryQuery, which may import legacy history. That
 * import runs once per model, run id and workspace metadata folder, as remembered in the checked
 * fields. saveRun and the legacy import both hold the model's monitor, so on one model they never
 * interleave.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.QMDBConstants;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.jdbc.exec.JDBCTransaction;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskController;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class QMDBTaskRunStorage implements DBTTaskRunStorage {
    /**
     * Built with the no-argument constructor, so it resolves QMDBModel.getInstance() on every call
     * and imports legacy history from the platform's workspace and task controller.
     */
    private static final QMDBTaskRunStorage INSTANCE = new QMDBTaskRunStorage();
    /**
     * Only findRuns applies this cap; findRunWindow passes its limit through unchanged.
     */
    private static final int MAX_PAGE_SIZE = 1000;
    /**
     * The order matches bindSnapshot's parameter indexes 1 to 13, and statements append
     * WORKSPACE_ID and RUN_ID as 14 and 15; readRun reads columns by name, so it does not depend
     * on this order.
     */
    private static final String SNAPSHOT_COLUMNS = "TASK_ID, TASK_NAME, TASK_TYPE_ID, TASK_TYPE_NAME, PROJECT_ID, " +
        "PROJECT_NAME, START_TIME, FINISH_TIME, DURATION, RUN_STATUS, HAS_LOG, LEGACY_RUN_ID, RESULT_SUMMARY";

    /**
     * Record equality over the workspace id and the normalized absolute metadata path lets the set
     * below recognise a source that was already imported, even when the path was given in another
     * form.
     */
    private record LegacySource(long workspaceId, Path metadataRoot) {
    }

    private final QMDBModel model;
    private final DBPWorkspace legacyWorkspace;
    private final DBTTaskController legacyController;
    /**
     * checkedModel and checkedRunId tell which model and run id checkedLegacySources belongs to;
     * when either changes, the set is cleared and every source is checked again.
     */
    private QMDBModel checkedModel;
    private Long checkedRunId;
    private final Set<LegacySource> checkedLegacySources = new HashSet<>();

    /**
     * With no model and no legacy sources, getModel falls back to the shared model and
     * prepareHistoryQuery imports from the platform workspace.
     */
    public QMDBTaskRunStorage() {
        this.model = null;
        this.legacyWorkspace = null;
        this.legacyController = null;
    }

    /**
     * With a fixed model and null legacy fields, prepareHistoryQuery skips the legacy import
     * entirely.
     */
    public QMDBTaskRunStorage(@NotNull QMDBModel model) {
        this.model = model;
        this.legacyWorkspace = null;
        this.legacyController = null;
    }

    /**
     * Queries on this storage import legacy history from the given workspace and controller.
     */
    public QMDBTaskRunStorage(
        @NotNull QMDBModel model,
        @NotNull DBPWorkspace legacyWorkspace,
        @NotNull DBTTaskController legacyController
    ) {
        this.model = model;
        this.legacyWorkspace = legacyWorkspace;
        this.legacyController = legacyController;
    }

    @NotNull
    public static QMDBTaskRunStorage getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isRecordingEnabled() {
        // Recording is on unless the platform preference marking task history as disabled is true.
        return !DBWorkbench.getPlatform().getPreferenceStore()
            .getBoolean(QMDBConstants.PROP_TASK_HISTORY_DISABLED);
    }

    @NotNull
    private QMDBModel getModel(@NotNull DBRProgressMonitor monitor) throws DBException {
        QMDBModel result = this.model == null ? QMDBModel.getInstance() : this.model;
        if (result == null) {
            throw new DBException("Task run storage is unavailable");
        }
        result.initializeTaskRunStorage(monitor);
        if (result.getWorkspaceId() == null) {
            throw new DBException("Task run storage workspace is unavailable");
        }
        return result;
    }

    @Override
    public void saveRun(@NotNull DBTTaskRunRecord run) throws DBException {
        QMDBModel db = getModel(new VoidProgressMonitor());
        // Holding the model's monitor serializes this save with other saves and with the legacy
        // import on the same model.
        synchronized (db) {
            // Only the first attempt is retried, and only for SQL state class 23 (integrity
            // constraint violation), with a new connection and transaction. For example, if
            // another writer inserts the same run between the SELECT and the INSERT, the retry
            // finds the row and updates it instead.
            for (int attempt = 0; ; attempt++) {
                try (Connection connection = db.getDatabaseConnection();
                     JDBCTransaction txn = new JDBCTransaction(connection)) {
                    try {
                        saveSnapshot(connection, db.getWorkspaceId(), run);
                        txn.commit();
                        return;
                    } catch (SQLException e) {
                        try {
                            // The original error stays the thrown one; a rollback failure is
                            // attached to it as suppressed.
                            txn.rollback();
                        } catch (SQLException rollbackError) {
                            e.addSuppressed(rollbackError);
                        }
                        throw e;
                    }
                } catch (SQLException e) {
                    // Any failure on the second attempt, or any other SQL state, becomes a
                    // DBException.
                    if (attempt == 0 && e.getSQLState() != null && e.getSQLState().startsWith("23")) {
                        continue;
                    }
                    throw new DBException("Error saving task run", e);
                }
            }
        }
    }

    private void saveSnapshot(
        @NotNull Connection connection,
        long workspaceId,
        @NotNull DBTTaskRunRecord run
    ) throws SQLException {
        // The row is looked up first, and the result decides between an UPDATE and an INSERT.
        boolean exists;
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT RUN_ID FROM {table_prefix}QM_TASK_RUN WHERE WORKSPACE_ID=? AND RUN_ID=?")) {
            statement.setLong(1, workspaceId);
            statement.setString(2, run.id());
            try (ResultSet rows = statement.executeQuery()) {
                exists = rows.next();
            }
        }
        if (exists) {
            updateSnapshot(connection, workspaceId, run);
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO {table_prefix}QM_TASK_RUN (" + SNAPSHOT_COLUMNS + ", WORKSPACE_ID, RUN_ID) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            bindSnapshot(statement, run);
            // The workspace and run keys follow the thirteen snapshot columns, matching the column
            // list order.
            statement.setLong(14, workspaceId);
            statement.setString(15, run.id());
            statement.executeUpdate();
        }
    }

    private void updateSnapshot(
        @NotNull Connection connection,
        long workspaceId,
        @NotNull DBTTaskRunRecord run
    ) throws SQLException {
        // The RUN_STATUS condition means only a row still stored as RUNNING is overwritten; a row
        // with any other stored status stays unchanged, and the update count is ignored, so this
        // case is silent.
        try (PreparedStatement statement = connection.prepareStatement(
            "UPDATE {table_prefix}QM_TASK_RUN SET TASK_ID=?, TASK_NAME=?, TASK_TYPE_ID=?, TASK_TYPE_NAME=?, " +
                "PROJECT_ID=?, PROJECT_NAME=?, START_TIME=?, FINISH_TIME=?, DURATION=?, RUN_STATUS=?, " +
                "HAS_LOG=?, LEGACY_RUN_ID=?, RESULT_SUMMARY=? WHERE WORKSPACE_ID=? AND RUN_ID=? AND RUN_STATUS=?")) {
            bindSnapshot(statement, run);
            statement.setLong(14, workspaceId);
            statement.setString(15, run.id());
            statement.setString(16, DBTTaskRunRecord.Status.RUNNING.name());
            statement.executeUpdate();
        }
    }

    private static void bindSnapshot(@NotNull PreparedStatement statement, @NotNull DBTTaskRunRecord run)
        throws SQLException {
        statement.setString(1, run.taskId());
        // Only the names are truncated, to 1024 or 255 characters; ids, legacy run id and summary
        // are bound as given.
        statement.setString(2, CommonUtils.truncateString(run.taskName(), 1024));
        statement.setString(3, run.taskTypeId());
        statement.setString(4, CommonUtils.truncateString(run.taskTypeName(), 255));
        statement.setString(5, run.projectId());
        statement.setString(6, CommonUtils.truncateString(run.projectName(), 255));
        statement.setLong(7, run.startTime());
        // An unfinished run stores NULL; readRun's getLong turns it back into 0.
        if (run.isFinished()) {
            statement.setLong(8, run.finishTime());
        } else {
            statement.setNull(8, Types.BIGINT);
        }
        statement.setLong(9, run.getRunDuration());
        statement.setString(10, run.status().name());
        statement.setString(11, run.hasLog() ? "Y" : "N");
        statement.setString(12, run.legacyRunId());
        statement.setString(13, run.resultSummary());
    }

    public synchronized void migrateLegacyHistory(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBPWorkspace workspace,
        @NotNull DBTTaskController controller
    ) throws DBException {
        // A cancelled monitor returns before the model is even initialized.
        if (monitor.isCanceled()) {
            return;
        }
        QMDBModel db = getModel(monitor);
        synchronized (db) {
            // A different model or run id invalidates the remembered sources.
            if (checkedModel != db || !Objects.equals(checkedRunId, db.getRunId())) {
                checkedLegacySources.clear();
                checkedModel = db;
                checkedRunId = db.getRunId();
            }
            LegacySource source = new LegacySource(
                db.getWorkspaceId(),
                workspace.getMetadataFolder().toAbsolutePath().normalize());
            if (checkedLegacySources.contains(source)) {
                return;
            }
            // Only a committed import marks the source; a rolled-back or cancelled import is tried
            // again on the next query.
            if (importLegacyHistory(monitor, db, workspace, controller)) {
                checkedLegacySources.add(source);
            }
        }
    }

    /**
     * Reads the previous import time and the database's current time, runs the migrator with the
     * previous time (null when never imported), then stores the scan start as the new import time,
     * all in one transaction.
     */
    private boolean importLegacyHistory(
        @NotNull DBRProgressMonitor monitor,
        @NotNull QMDBModel db,
        @NotNull DBPWorkspace workspace,
        @NotNull DBTTaskController controller
    ) throws DBException {
        try (Connection connection = db.getDatabaseConnection();
             JDBCTransaction txn = new JDBCTransaction(connection)) {
            try {
                long workspaceId = db.getWorkspaceId();
                Timestamp previousImport;
                Timestamp scanStarted;
                try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT TASK_RUN_IMPORT_TIME, CURRENT_TIMESTAMP FROM {table_prefix}QM_DBEAVER_WORKSPACE " +
                        "WHERE WORKSPACE_ID=?")) {
                    statement.setLong(1, workspaceId);
                    try (ResultSet rows = statement.executeQuery()) {
                        // A missing workspace row becomes an SQLException, so it is rolled back
                        // and reported as DBException.
                        if (!rows.next()) {
                            throw new SQLException("Task history workspace is unavailable");
                        }
                        previousImport = rows.getTimestamp(1);
                        // Taken from the database clock before the migrator reads anything, so the
                        // stored time marks the start of this scan.
                        scanStarted = rows.getTimestamp(2);
                    }
                }

                // A false result or a cancellation rolls back the whole import, including every
                // snapshot the migrator wrote.
                if (!QMDBTaskRunMigrator.migrate(
                    this,
                    connection,
                    workspaceId,
                    monitor,
                    workspace,
                    controller,
                    previousImport == null ? null : previousImport.toInstant()) || monitor.isCanceled()) {
                    txn.rollback();
                    return false;
                }
                // The condition only moves the import time forward: if 10:05 is stored and this
                // scan started at 10:00, the row stays unchanged.
                try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE {table_prefix}QM_DBEAVER_WORKSPACE SET TASK_RUN_IMPORT_TIME=? " +
                        "WHERE WORKSPACE_ID=? AND (TASK_RUN_IMPORT_TIME IS NULL OR TASK_RUN_IMPORT_TIME<?)")) {
                    statement.setTimestamp(1, scanStarted);
                    statement.setLong(2, workspaceId);
                    statement.setTimestamp(3, scanStarted);
                    statement.executeUpdate();
                }
                if (monitor.isCanceled()) {
                    txn.rollback();
                    return false;
                }
                txn.commit();
                return true;
            } catch (SQLException | RuntimeException | Error e) {
                try {
                    txn.rollback();
                } catch (SQLException rollbackError) {
                    e.addSuppressed(rollbackError);
                }
                throw e;
            }
        } catch (SQLException e) {
            throw new DBException("Error importing task history", e);
        }
    }

    /**
     * Called by the migrator with the import's connection; writes each run inside the caller's
     * transaction without committing, and stops with CancellationException so the caller rolls
     * everything back.
     */
    void importLegacyRuns(
        @NotNull DBRProgressMonitor monitor,
        @NotNull Connection connection,
        long workspaceId,
        @NotNull List<DBTTaskRunRecord> runs
    ) throws SQLException {
        for (DBTTaskRunRecord run : runs) {
            if (monitor.isCanceled()) {
                throw new CancellationException();
            }
            saveSnapshot(connection, workspaceId, run);
        }
    }

    @NotNull
    @Override
    public List<DBTTaskRunRecord> findRuns(
        @NotNull DBRProgressMonitor monitor,
        @NotNull Filter filter,
        int offset,
        int limit
    ) throws DBException {
        // A limit of 5000 becomes 1000; a negative limit passes through and is rejected by
        // queryRuns.
        return queryRuns(monitor, filter, offset, Math.min(limit, MAX_PAGE_SIZE));
    }

    @NotNull
    @Override
    public List<DBTTaskRunRecord> findRunWindow(
        @NotNull DBRProgressMonitor monitor,
        @NotNull Filter filter,
        int limit
    ) throws DBException {
        // Starts at offset 0 and, unlike findRuns, does not cap the limit.
        return queryRuns(monitor, filter, 0, limit);
    }

    @NotNull
    @Override
    public List<TaskType> findTaskTypes(@NotNull DBRProgressMonitor monitor) throws DBException {
        // Cancellation is checked again after preparing, because preparing may run a long legacy
        // import.
        if (monitor.isCanceled()) {
            return List.of();
        }
        QMDBModel db = prepareHistoryQuery(monitor);
        if (monitor.isCanceled()) {
            return List.of();
        }
        try (Connection connection = db.getDatabaseConnection();
             PreparedStatement statement = connection.prepareStatement(
                 "SELECT TASK_TYPE_ID, MIN(TASK_TYPE_NAME) FROM {table_prefix}QM_TASK_RUN " +
                     "WHERE WORKSPACE_ID=? GROUP BY TASK_TYPE_ID ORDER BY TASK_TYPE_ID")) {
            statement.setLong(1, db.getWorkspaceId());
            List<TaskType> types = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                // Cancellation stops reading and returns the types collected so far.
                while (!monitor.isCanceled() && rows.next()) {
                    types.add(new TaskType(rows.getString(1), rows.getString(2)));
                }
            }
            return types;
        } catch (SQLException e) {
            throw new DBException("Error reading task types", e);
        }
    }

    @NotNull
    private QMDBModel prepareHistoryQuery(@NotNull DBRProgressMonitor monitor) throws DBException {
        // The import source depends on the constructor: explicit legacy workspace and controller,
        // the platform when no model was given, or none for a fixed model alone.
        QMDBModel db = getModel(monitor);
        if (legacyWorkspace != null && legacyController != null) {
            migrateLegacyHistory(monitor, legacyWorkspace, legacyController);
        } else if (model == null) {
            DBPPlatform platform = DBWorkbench.getPlatform();
            migrateLegacyHistory(monitor, platform.getWorkspace(), platform.getTaskController());
        }
        return db;
    }

    @NotNull
    private List<DBTTaskRunRecord> queryRuns(
        @NotNull DBRProgressMonitor monitor,
        @NotNull Filter filter,
        int offset,
        int limit
    ) throws DBException {
        // Negative values throw IllegalArgumentException rather than DBException; a zero limit
        // returns an empty list without touching the database.
        if (offset < 0 || limit < 0) {
            throw new IllegalArgumentException("Task run offset and limit must not be negative");
        }
        if (limit == 0 || monitor.isCanceled()) {
            return List.of();
        }
        QMDBModel db = prepareHistoryQuery(monitor);

        StringBuilder sql = new StringBuilder(
            "SELECT RUN_ID, " + SNAPSHOT_COLUMNS + " FROM {table_prefix}QM_TASK_RUN WHERE WORKSPACE_ID=?");
        // Parameters are collected in the same order as the placeholders appended to the SQL.
        List<Object> parameters = new ArrayList<>();
        parameters.add(db.getWorkspaceId());
        addFilter(sql, parameters, "PROJECT_ID=?", filter.projectId());
        addFilter(sql, parameters, "TASK_ID=?", filter.taskId());
        addFilter(sql, parameters, "TASK_TYPE_ID=?", filter.typeId());
        addFilter(sql, parameters, "RUN_STATUS=?", filter.status() == null ? null : filter.status().name());
        // Both time bounds are inclusive on START_TIME.
        addFilter(sql, parameters, "START_TIME>=?", filter.fromTime());
        addFilter(sql, parameters, "START_TIME<=?", filter.toTime());
        if (filter.text() != null && !filter.text().isEmpty()) {
            // The escape character '!' is doubled first so the escapes added next are not doubled
            // again: "50%_a!" becomes "%50!%!_a!!%". It then matches task or project names
            // case-insensitively.
            String text = "%" + filter.text().toLowerCase(Locale.ROOT)
                .replace("!", "!!")
                .replace("%", "!%")
                .replace("_", "!_") + "%";
            sql.append(" AND (LOWER(TASK_NAME) LIKE ? ESCAPE '!' OR LOWER(PROJECT_NAME) LIKE ? ESCAPE '!')");
            parameters.add(text);
            parameters.add(text);
        }
        String order = switch (filter.order()) {
            case NAME -> "TASK_NAME";
            case TYPE -> "TASK_TYPE_NAME";
            case PROJECT -> "PROJECT_NAME";
            case STATUS -> "RUN_STATUS";
            case START_TIME -> "START_TIME";
            // Unfinished runs sort as if they finished at time 0.
            case FINISH_TIME -> "COALESCE(FINISH_TIME, 0)";
            case DURATION -> "DURATION";
        };
        String direction = filter.descending() ? " DESC" : " ASC";
        // RUN_ID breaks ties in the same direction, so rows with equal sort keys keep one order
        // across pages.
        sql.append(" ORDER BY ").append(order).append(direction).append(", RUN_ID").append(direction);

        try (Connection connection = db.getDatabaseConnection();
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < parameters.size(); i++) {
                statement.setObject(i + 1, parameters.get(i));
            }
            // The sum is computed in long, so offset 2147483000 with limit 1000 caps at
            // Integer.MAX_VALUE instead of overflowing.
            statement.setMaxRows((int) Math.min(Integer.MAX_VALUE, (long) offset + limit));
            List<DBTTaskRunRecord> runs = new ArrayList<>();
            try (ResultSet rows = statement.executeQuery()) {
                // The offset is skipped client-side; if there are fewer rows than the offset, or
                // on cancellation, the list comes back empty.
                for (int skipped = 0; skipped < offset; skipped++) {
                    if (monitor.isCanceled() || !rows.next()) {
                        return runs;
                    }
                }
                while (runs.size() < limit && !monitor.isCanceled() && rows.next()) {
                    runs.add(readRun(rows));
                }
            }
            return runs;
        } catch (SQLException e) {
            throw new DBException("Error reading task runs", e);
        }
    }

    private static void addFilter(
        @NotNull StringBuilder sql,
        @NotNull List<Object> parameters,
        @NotNull String predicate,
        @Nullable Object value
    ) {
        // A null value adds neither predicate nor parameter, so that criterion is not filtered.
        if (value != null) {
            sql.append(" AND ").append(predicate);
            parameters.add(value);
        }
    }

    @NotNull
    private static DBTTaskRunRecord readRun(@NotNull ResultSet rows) throws SQLException {
        // A NULL FINISH_TIME reads as 0, and a RUN_STATUS string with no matching enum constant
        // makes valueOf throw IllegalArgumentException.
        return new DBTTaskRunRecord(
            rows.getString("RUN_ID"),
            rows.getString("TASK_ID"),
            rows.getString("TASK_NAME"),
            rows.getString("TASK_TYPE_ID"),
            rows.getString("TASK_TYPE_NAME"),
            rows.getString("PROJECT_ID"),
            rows.getString("PROJECT_NAME"),
            rows.getLong("START_TIME"),
            rows.getLong("FINISH_TIME"),
            DBTTaskRunRecord.Status.valueOf(rows.getString("RUN_STATUS")),
            "Y".equals(rows.getString("HAS_LOG")),
            rows.getString("LEGACY_RUN_ID"),
            rows.getString("RESULT_SUMMARY"));
    }

    @Override
    public void deleteRuns(
        @Nullable String projectId,
        @Nullable String taskId,
        @Nullable String runId
    ) throws DBException {
        // Each null argument removes its condition, so all nulls delete every run of the
        // workspace; a run id matches either RUN_ID or LEGACY_RUN_ID and is therefore bound twice.
        QMDBModel db = getModel(new VoidProgressMonitor());
        try (Connection connection = db.getDatabaseConnection();
             JDBCTransaction txn = new JDBCTransaction(connection);
             PreparedStatement statement = connection.prepareStatement(
                 "DELETE FROM {table_prefix}QM_TASK_RUN WHERE WORKSPACE_ID=?" +
                     (projectId == null ? "" : " AND PROJECT_ID=?") +
                     (taskId == null ? "" : " AND TASK_ID=?") +
                     (runId == null ? "" : " AND (RUN_ID=? OR LEGACY_RUN_ID=?)"))) {
            statement.setLong(1, db.getWorkspaceId());
            // The index advances only for the predicates actually appended, keeping placeholders
            // and values aligned.
            int parameter = 2;
            if (projectId != null) statement.setString(parameter++, projectId);
            if (taskId != null) statement.setString(parameter++, taskId);
            if (runId != null) {
                statement.setString(parameter++, runId);
                statement.setString(parameter, runId);
            }
            statement.executeUpdate();
            txn.commit();
        } catch (SQLException e) {
            throw new DBException("Error deleting task runs", e);
        }
    }
}
