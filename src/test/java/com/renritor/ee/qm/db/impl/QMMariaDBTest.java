/*
 * Runs the QM service against a MariaDB server named by environment variables; without
 * QM_TEST_MARIADB_URL each test is skipped. config() drops and recreates a named database on that
 * server and returns a QM config pointing at it. Each test starts a host on that config, works
 * through the service or QMDBTaskRunStorage, and checks results either through the service or with
 * direct JDBC queries made by sql(). The tests cover query history paging and sorting, query
 * filter and AI history storage, column types, the schema setting and the rule that a server
 * database needs a password.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.renritor.model.qm.QMService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.qm.*;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMObjectType;
import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.filters.QMAdminCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMAdminEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMSortField;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The QM database handed in by the application on a MariaDB server (QM_TEST_MARIADB_* variables, set by .ci/run). */
class QMMariaDBTest {

    /**
     * Read once; null when the variable is unset, in which case config() skips the test.
     */
    private static final String URL = System.getenv("QM_TEST_MARIADB_URL");

    @TempDir
    Path workspace;

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    /** Runs statements on the server; returns the first column of the last one's rows. */
    private static List<String> sql(String... statements) throws Exception {
        // Rows from every statement that returns a result set are added to this one list; callers
        // put at most one query last.
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection(URL, System.getenv("QM_TEST_MARIADB_USER"), System.getenv("QM_TEST_MARIADB_PASSWORD"))) {
            for (String statement : statements) {
                try (PreparedStatement ps = db.prepareStatement(statement)) {
                    if (ps.execute()) {
                        ResultSet rs = ps.getResultSet();
                        while (rs.next()) {
                            rows.add(rs.getString(1));
                        }
                    }
                }
            }
        }
        return rows;
    }

    /** A config on a new empty database of the test server. */
    private static QMDatabaseConfig config(String database) throws Exception {
        // assumeTrue aborts the test as skipped rather than failed when no server is configured.
        assumeTrue(URL != null && !URL.isBlank(), "QM_TEST_MARIADB_URL is not set");
        sql("DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
        QMDatabaseConfig config = new QMDatabaseConfig();
        config.setDriver("mariadb");
        // Keeps the URL up to and including the last '/' and appends the database name, so a URL
        // ending in "/test" becomes one ending in "/qm_history".
        config.setUrl(URL.substring(0, URL.lastIndexOf('/') + 1) + database);
        config.setUser(System.getenv("QM_TEST_MARIADB_USER"));
        config.setPassword(System.getenv("QM_TEST_MARIADB_PASSWORD"));
        return config;
    }

    /**
     * Records the connection first, then each query as a USER execution with 1 row.
     */
    private static void record(String session, QMMConnectionInfo connection, String... queries) {
        QMTestSupport.record(session, connection);
        for (String query : queries) {
            QMTestSupport.record(session, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, query, null, null, 1, null));
        }
    }

    /** Queries of the session's history cursor, or (session null) of the admin cursor of amy and bob, ascending. */
    private static List<String> history(QMService service, String session, QMSortField sort, int pageSize) throws Exception {
        QMEventCriteria criteria = new QMEventCriteria();
        criteria.setObjectTypes(new QMObjectType[] {QMObjectType.query});
        criteria.setSortField(sort);
        criteria.setDesc(false);
        criteria.setFetchingSize(pageSize);
        QMCursorFilter filter = new QMCursorFilter(session, criteria, null);
        List<String> queries = new ArrayList<>();
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        try (QMEventCursor cursor = session != null ? service.getQueryHistoryCursor(filter)
            : service.getAdminQueryHistoryCursor(new QMAdminCursorFilter(filter, Set.of("amy", "bob")))) {
            while (cursor.hasNextEvent(monitor)) {
                queries.add(((QMMStatementExecuteInfo) cursor.nextEvent(monitor).getObject()).getQueryString());
            }
        }
        return queries;
    }

    @Test
    void historyPagesAndSortsOnMariaDB() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, config("qm_history"));
        String amy = service.openSession(new QMSessionInfo("amy", null, "127.0.0.1"));
        String bob = service.openSession(new QMSessionInfo("bob", null, "127.0.0.1"));
        record(amy, QMTestSupport.connection("General", "pg", "postgres"), "SELECT b", "SELECT d");
        record(bob, QMTestSupport.connection("General", "maria", "mariadb"), "SELECT a", "SELECT c");
        assertEquals(List.of("SELECT b", "SELECT d"), history(service, amy, QMSortField.DATE, 10));
        // A page holds the fetching size and one more row
        assertEquals(List.of("SELECT b", "SELECT d", "SELECT a"), history(service, null, QMSortField.DATE, 2));
        // Equal keys: newest event first
        assertEquals(List.of("SELECT d", "SELECT b", "SELECT c", "SELECT a"), history(service, null, QMSortField.USER, 10));
        // The driver sort puts mariadb before postgres; within each driver the newest event comes
        // first (c before a, d before b).
        assertEquals(List.of("SELECT c", "SELECT a", "SELECT d", "SELECT b"), history(service, null, QMSortField.DRIVER, 10));
        assertEquals(List.of("SELECT a", "SELECT b", "SELECT c", "SELECT d"), history(service, null, QMSortField.QUERY_TEXT, 10));
        // Users without a row match nothing
        QMEventCriteria criteria = new QMEventCriteria();
        criteria.setObjectTypes(new QMObjectType[] {QMObjectType.query});
        try (QMEventCursor cursor = service.getAdminQueryHistoryCursor(new QMAdminCursorFilter(new QMAdminEventCriteria(criteria, Set.of("nobody"), Set.of()), null))) {
            assertFalse(cursor.hasNextEvent(new VoidProgressMonitor()));
        }
    }

    @Test
    void serviceOnMariaDB() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, config("qm_service"));
        String session = QMTestSupport.openSession(service);
        // The three columns must be longtext so large values such as images fit.
        assertEquals(List.of("longtext", "longtext", "longtext"), sql("SELECT DATA_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='qm_service'"
            + " AND COLUMN_NAME IN ('IMAGES','FUNCTION_CALL','RESPONSE_METADATA')"));
        assertEquals(List.of("40"), sql("SELECT VERSION FROM qm_service.QM_INFO"));

        // Saving counts as one use and useQueryFilter adds one more, giving 2. Once deleted, the
        // filter cannot be used.
        QMQueryFilter filter = new QMQueryFilter("SELECT * FROM t", "id > 1", "Big ids", Instant.now(), 1);
        service.saveQueryFilterValue(session, filter);
        service.useQueryFilter(session, filter);
        assertEquals(2, service.getQueryFilterHistory(session, filter.query()).iterator().next().useCount());
        service.deleteQueryFilterValue(session, filter);
        assertTrue(service.getQueryFilterHistory(session, filter.query()).isEmpty());
        assertThrows(DBException.class, () -> service.useQueryFilter(session, filter));

        QMEmbeddedService embedded = (QMEmbeddedService) service;
        // Saving the same completion twice keeps one row and raises COMPLETION_COUNT to 2.
        embedded.saveSmartCompletionHistory(session, "maria", "Maria", null, null, "all users", "SELECT * FROM users");
        embedded.saveSmartCompletionHistory(session, "maria", "Maria", null, null, "all users", "SELECT * FROM users");
        assertEquals(1, embedded.readSmartCompletionHistory(session, "maria", "Maria", null, null, 10).size());
        assertEquals(List.of("2"), sql("SELECT COMPLETION_COUNT FROM qm_service.QM_AI_COMPLETION_HISTORY"));

        // An inline image larger than a TEXT column holds
        byte[] png = new byte[100_000];
        // The first 8 bytes are the PNG signature; the rest are zeros, giving a 100,000-byte
        // image.
        System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, png, 0, 8);
        AIImageAttachment image = AIImageAttachment.fromBytes("shot.png", png);
        QMAIMessageMeta meta = new QMAIMessageMeta("chat", "openai", "gpt", 10, Duration.ofMillis(5), 1, 0, 1, 0, Map.of("k", "v"));
        // Whole seconds plus 750 ms, so the stored time has a non-zero fraction to lose.
        Instant sentAt = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).plusMillis(750);
        QMAIChatMessage message = new QMAIChatMessage(0, "Show it", null, QMAIChatRole.USER, null, null, sentAt, false, List.of(meta), List.of(image));
        String chatId = UUID.randomUUID().toString();
        embedded.saveConversation(session, new QMAIConversationHistory(chatId, "Chat", null, new QMAIDataSource("General", "maria"),
            List.of(message), new QMAIContext("{}", Set.of()), "profile", "openai", 1, false));
        List<QMAIConversationHistory> chats = embedded.findConversations(session);
        assertEquals(chatId, chats.getFirst().getId());
        assertEquals(List.of(image), chats.getFirst().getMessages().getFirst().images());
        // The send time keeps its fraction, so a range starting at it finds the message
        assertEquals(List.of(meta), embedded.getConversationHistoryMeta(session, "openai", sentAt, sentAt.plusSeconds(60)));

        DBTTaskRunRecord run = new DBTTaskRunRecord(UUID.randomUUID().toString(), "t1", "Export", "export", "Export data",
            "General", "General", 1000, 2500, DBTTaskRunRecord.Status.SUCCESS, false, null, "ok");
        // Task runs also round-trip on MariaDB; the text filter "Export" finds the run by its
        // name.
        QMDBTaskRunStorage.getInstance().saveRun(run);
        assertEquals(List.of(run), QMDBTaskRunStorage.getInstance().findRuns(new VoidProgressMonitor(),
            new DBTTaskRunStorage.Filter(null, null, null, null, null, null, "Export", DBTTaskRunStorage.Filter.Order.NAME, true), 0, 10));
    }

    @Test
    void configuredSchemaHoldsTheTables() throws Exception {
        QMDatabaseConfig config = config("qm_base");
        // qm_other is dropped first, so the 22 tables counted there must be created by this host's
        // startup, and none in the database named by the URL.
        sql("DROP DATABASE IF EXISTS qm_other");
        config.setSchema("qm_other");
        QMService service = QMTestSupport.startHost(workspace, config);
        String session = QMTestSupport.openSession(service);
        service.saveQueryFilterValue(session, new QMQueryFilter("SELECT 1", "x", null, Instant.now(), 1));
        assertEquals(List.of("22"), sql("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='qm_other'"));
        assertEquals(List.of("0"), sql("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='qm_base'"));
        assertEquals(List.of("longtext"), sql("SELECT DATA_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA='qm_other' AND COLUMN_NAME='IMAGES'"));
        assertEquals(List.of("x"), sql("SELECT FILTER_TEXT FROM qm_other.QM_QUERY_FILTER"));
    }

    /**
     * With no password the host starts but opening a session fails. The model stays uninitialized,
     * the service has no database information, no tables are created, and the reason goes to
     * standard error.
     */
    @Test
    void serverDatabaseWithoutPasswordIsRefused() throws Exception {
        QMDatabaseConfig config = config("qm_nopass");
        config.setPassword(null);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped to capture the log message and is restored in the finally block
        // even when an assertion fails.
        System.setErr(new PrintStream(log, true));
        try {
            QMService service = QMTestSupport.startHost(workspace, config);
            assertThrows(DBException.class, () -> QMTestSupport.openSession(service));
            assertFalse(QMDBModel.getInstance().isInitialized());
            assertNull(service.getInternalDatabaseInformation());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Password must be specified for non-embedded qm database"), log.toString());
        assertEquals(List.of("0"), sql("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA='qm_nopass'"));
    }
}
