/*
 * Starts the query-manager host on an H2 file database in a temporary workspace and checks it end
 * to end. Query events recorded through QMTestSupport are read back through the history cursor,
 * and the run row written on activation must be closed on deactivation. Further tests cover
 * preference defaults, the adapter factories of two packages, data sources opened by the provider,
 * a table schema taken from a preference, listener filtering of status updates, and session
 * handling. tearDown stops the host after every test.
 */
package com.renritor.ee.qm.internal;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.db.QMDBDataSource;
import com.renritor.ee.qm.db.QMDBDataSourceProvider;
import com.renritor.model.qm.QMService;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMEventBrowser;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMObjectType;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.StandInApplication;

import static org.junit.jupiter.api.Assertions.*;

class QMPluginServiceTest {

    @TempDir
    Path workspace;

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    private QMService start() throws Exception {
        return QMTestSupport.startHost(workspace, QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
    }

    /**
     * Reads the session's whole query history through a cursor limited to query objects and
     * renders each execution as "text|update rows|error", for example "SELECT x|0|no column x".
     * Events whose object is not an execution, or whose query text is null, are left out, and the
     * cursor is closed by try-with-resources.
     */
    private List<String> history(QMService service, String sessionId) throws Exception {
        List<String> queries = new ArrayList<>();
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        QMEventCriteria criteria = new QMEventCriteria();
        criteria.setObjectTypes(new QMObjectType[] {QMObjectType.query});
        try (QMEventCursor cursor = service.getQueryHistoryCursor(new QMCursorFilter(sessionId, criteria, null))) {
            while (cursor.hasNextEvent(monitor)) {
                // Status updates are events of their own, without query text
                if (cursor.nextEvent(monitor).getObject() instanceof QMMStatementExecuteInfo execution && execution.getQueryString() != null) {
                    queries.add(execution.getQueryString() + "|" + execution.getUpdateRowCount() + "|" + execution.getErrorMessage());
                }
            }
        }
        return queries;
    }

    @Test
    void activationRecordsAndDeactivationStopsTheRun() throws Exception {
        QMService service = start();
        String sessionId = QMTestSupport.openSession(service);
        QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
        QMTestSupport.record(sessionId, connection, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT 1", null, null, -1, null));
        // The one recorded SELECT comes back once, with update count 0 and no error message.
        assertEquals(List.of("SELECT 1|0|null"), history(service, sessionId));

        // Stops the host before opening the database file directly through DriverManager, so the
        // run row is read after deactivation. Exactly one run was written and its STOP_TIME is
        // set.
        QMTestSupport.stopHost();
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + workspace.resolve("qm/qmdb"), "qm", "qm-secret");
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*), COUNT(STOP_TIME) FROM QM_DBEAVER_RUN")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
            assertEquals(1, rs.getInt(2));
        }
    }

    @Test
    void preferenceDefaults() throws Exception {
        // Only the platform is started here, without the QM service, so these values are the
        // plug-in's preference defaults: embedded database on, empty schema, task history enabled.
        QMTestSupport.startPlatform(workspace, new StandInApplication());
        assertTrue(QMActivator.getDefault().getPreferences().getBoolean("qmdb.database.embedded"));
        assertEquals("", QMActivator.getDefault().getPreferences().getString("qmdb.database.schema"));
        assertFalse(QMActivator.getDefault().getPreferences().getBoolean("qmdb.taskHistory.disabled"));
    }

    @Test
    void adapterFactories() throws Exception {
        QMService service = start();
        StandInApplication application = (StandInApplication) DBWorkbench.getPlatform().getApplication();
        QMDBAdapterFactory factory = new QMDBAdapterFactory();
        // The factory hands back the running service itself as the event browser, and it offers
        // task-run storage only while the application is not distributed.
        assertSame(service, factory.getAdapter(application, QMEventBrowser.class));
        assertNotNull(factory.getAdapter(application, DBTTaskRunStorage.class));
        application.setDistributed(true);
        assertNull(factory.getAdapter(application, DBTTaskRunStorage.class));

        // A second factory with the same simple name in another package answers the event browser
        // only while the application is the primary instance.
        com.renritor.ee.qmdb.internal.QMDBAdapterFactory primaryFactory = new com.renritor.ee.qmdb.internal.QMDBAdapterFactory();
        assertInstanceOf(QMService.class, primaryFactory.getAdapter(application, QMEventBrowser.class));
        application.setPrimaryInstance(false);
        assertNull(primaryFactory.getAdapter(application, QMEventBrowser.class));
    }

    @Test
    void dataSourceConnectionsComeFromTheModel() throws Exception {
        start();
        // The provider opens a data source on the running model's database, and QM_INFO read
        // through it reports VERSION 40.
        QMDBDataSource dataSource = new QMDBDataSourceProvider().openDataSource(new VoidProgressMonitor(), null);
        try (var context = dataSource.openContext(new VoidProgressMonitor(), "test");
             ResultSet rs = context.getConnection().createStatement().executeQuery("SELECT VERSION FROM QM_INFO")) {
            assertTrue(rs.next());
            assertEquals(40, rs.getInt(1));
        }
    }

    @Test
    void schemaFromThePreferenceHoldsTheTables() throws Exception {
        QMTestSupport.startPlatform(workspace, new StandInApplication());
        // Set before start, so the service creates its tables in QMHIST; the later count on
        // QMHIST.QM_QUERY confirms the recorded statement landed there. The finally block restores
        // the empty default even when an assertion fails.
        QMActivator.getDefault().getPreferences().setValue("qmdb.database.schema", "QMHIST");
        try {
            QMService service = start();
            String sessionId = QMTestSupport.openSession(service);
            QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
            QMTestSupport.record(sessionId, connection, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT 1", null, null, -1, null));
            assertEquals(List.of("SELECT 1|0|null"), history(service, sessionId));
            QMDBDataSource dataSource = new QMDBDataSourceProvider().openDataSource(new VoidProgressMonitor(), null);
            try (var context = dataSource.openContext(new VoidProgressMonitor(), "test");
                 ResultSet rs = context.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM QMHIST.QM_QUERY")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            QMActivator.getDefault().getPreferences().setValue("qmdb.database.schema", "");
        }
    }

    @Test
    void listenerFiltersAndStoresEvents() throws Exception {
        QMService service = start();
        String sessionId = QMTestSupport.openSession(service);
        QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
        QMMStatementExecuteInfo insert = QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "INSERT INTO t VALUES (1)", "public", null, 1, null);
        QMMStatementExecuteInfo failing = QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT x", null, null, -1, "no column x");
        QMMTransactionInfo transaction = new QMMTransactionInfo(System.currentTimeMillis(), 0, connection);
        // Records the transaction and both executions first; the pending events below then arrive
        // as one flushed batch.
        QMTestSupport.record(sessionId, connection, transaction, insert, failing);
        // A status update of an execution rewrites its statement row; other updates are filtered out.
        // An event without a QM session is skipped, and the rest of its batch is still stored.
        QMUtils.addPendingEvent(new QMMetaEvent(transaction, QMEventAction.END, "", System.currentTimeMillis()));
        // Ending the insert with 3 affected rows before its UPDATE event makes the rewritten
        // statement row read back 3 instead of 1.
        insert.endExecution(3, 0, null);
        QMUtils.addPendingEvent(new QMMetaEvent(insert, QMEventAction.UPDATE, sessionId, System.currentTimeMillis()));
        QMUtils.addPendingEvent(new QMMetaEvent(transaction, QMEventAction.UPDATE, sessionId, System.currentTimeMillis()));
        QMUtils.flushPendingEvents();
        // Compared as sets so the assertion does not depend on the cursor's order; the failing
        // SELECT keeps its error text and count 0.
        assertEquals(Set.of("SELECT x|0|no column x", "INSERT INTO t VALUES (1)|3|null"), Set.copyOf(history(service, sessionId)));

        // A close time plus a flushed END event for the connection fills DISCONNECT_TIME, so no
        // open connection row remains.
        connection.setCloseTime(System.currentTimeMillis());
        QMUtils.addPendingEvent(new QMMetaEvent(connection, QMEventAction.END, sessionId, System.currentTimeMillis()));
        QMUtils.flushPendingEvents();
        try (Connection db = QMDBModelAccess.connection();
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM QM_CONNECTION WHERE DISCONNECT_TIME IS NULL")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void sessionsOpenAndClose() throws Exception {
        QMService service = start();
        String first = QMTestSupport.openSession(service);
        String second = QMTestSupport.openSession(service);
        assertNotEquals(first, second);
        // Closing one session leaves the service answering; asking for a cursor with a session id
        // that was never opened fails with DBException.
        service.closeSession(first);
        assertEquals("pong (QM)", service.ping());
        assertThrows(DBException.class, () -> service.getQueryHistoryCursor(new QMCursorFilter("no-such-session", new QMEventCriteria(), null)));
    }

    /** Direct connections to the QM database of the running model. */
    static final class QMDBModelAccess {
        /**
         * The caller closes the returned connection, as the try-with-resources in
         * listenerFiltersAndStoresEvents does.
         */
        static Connection connection() throws Exception {
            return com.renritor.ee.qm.db.impl.QMDBModel.getInstance().getDatabaseConnection();
        }
    }
}
