/*
 * Exercises the query-history cursors of a QMService over an embedded H2 database. Before each
 * test, recordHistory opens five QM sessions and records six executions, three before and three
 * after the mark timestamp. The tests then open user, admin or supervisor cursors with
 * QMEventCriteria and turn them into lists of query text through read, which also closes each
 * cursor. A last test searches the same history through QMDBModel.searchQueryHistory. The host is
 * stopped after each test, so every test starts from the same six executions.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.db.model.QMDBQueryFilter;
import com.renritor.ee.qm.db.model.QMDBQueryRecord;
import com.renritor.model.qm.QMService;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMEventFilter;
import org.jkiss.dbeaver.model.qm.QMObjectType;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.filters.QMAdminCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMAdminEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMDateRange;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMEventStatus;
import org.jkiss.dbeaver.model.qm.filters.QMSortField;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import static org.junit.jupiter.api.Assertions.*;

class QMDBEventCursorTest {

    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();

    @TempDir
    Path workspace;
    QMService service;
    /**
     * Values returned by openSession. The two anonymous sessions share user and address, so only
     * these ids tell them apart.
     */
    String alice1, alice2, bob, anon1, anon2;
    /**
     * Taken between two 20 ms pauses, so the first three executions are strictly earlier and the
     * last three strictly later, which the date-range checks rely on.
     */
    LocalDateTime mark;

    @BeforeEach
    void recordHistory() throws Exception {
        service = QMTestSupport.startHost(workspace, QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        alice1 = session("alice", "10.0.0.1");
        alice2 = session("alice", "[::2]");
        bob = session("bob", "10.0.0.3");
        anon1 = session("@anonymous@", "10.0.0.4");
        anon2 = session("@anonymous@", "10.0.0.4");
        run(alice1, "General", "pg", "postgres", DBCExecutionPurpose.USER, "SELECT a FROM t", "public", null, null);
        // The only execution given an error text, so it is the single FAILED event and the other
        // five count as SUCCESS.
        run(alice1, "General", "pg", "postgres", DBCExecutionPurpose.USER_SCRIPT, "UPDATE t SET a=1", "public", null, "locked");
        // The only execution with a different project, data source, driver, catalog and purpose,
        // and with no schema, so each of those criteria picks it out alone.
        run(alice2, "u_Other", "my", "mysql", DBCExecutionPurpose.UTIL, "select b from s", null, "cat1", null);
        Thread.sleep(20);
        mark = LocalDateTime.now();
        Thread.sleep(20);
        run(bob, "General", "pg", "postgres", DBCExecutionPurpose.USER, "SELECT c FROM t", null, null, null);
        run(anon1, "General", "pg", "postgres", DBCExecutionPurpose.USER, "SELECT n1", null, null, null);
        run(anon2, "General", "pg", "postgres", DBCExecutionPurpose.USER, "SELECT n2", null, null, null);
    }

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    private String session(String user, String ip) throws Exception {
        return service.openSession(new QMSessionInfo(user, null, ip));
    }

    private void run(String session, String project, String ds, String driver, DBCExecutionPurpose purpose, String query,
                     String schema, String catalog, String error) {
        QMMConnectionInfo connection = QMTestSupport.connection(project, ds, driver);
        // Records the connection, a transaction opened now and the execution. This is why a
        // session later shows a query, a transaction and a connection event.
        QMTestSupport.record(session, connection, new QMMTransactionInfo(System.currentTimeMillis(), 0, connection), QMTestSupport.execution(connection, purpose, query, schema, catalog, 1, error));
    }

    /**
     * Restricts a criteria object to query events and drops those without text; most checks start
     * from this and add one criterion.
     */
    private static QMEventCriteria queries() {
        QMEventCriteria criteria = new QMEventCriteria();
        criteria.setObjectTypes(new QMObjectType[] {QMObjectType.query});
        criteria.setSkipEmptyQueries(true);
        return criteria;
    }

    /** Connection events as "#datasource", executions as their query text, in cursor order. */
    private static List<String> read(QMEventCursor cursor) throws DBException {
        List<String> events = new ArrayList<>();
        // Closing through try-with-resources also runs when reading throws, so no cursor is left
        // open.
        try (cursor) {
            while (cursor.hasNextEvent(MONITOR)) {
                var object = cursor.nextEvent(MONITOR).getObject();
                // Executions become their query text, which may be null; other objects become #
                // plus the connection's container id, as in #pg.
                events.add(object instanceof QMMStatementExecuteInfo e ? e.getQueryString() : "#" + ((QMMConnectionInfo) object).getContainerId());
            }
        }
        return events;
    }

    private List<String> admin(QMEventCriteria criteria, Set<String> users, Set<String> ips) throws DBException {
        // The trailing null means no event filter is applied to what the cursor reads.
        return read(service.getAdminQueryHistoryCursor(new QMAdminCursorFilter(new QMAdminEventCriteria(criteria, users, ips), null)));
    }

    private List<String> all(QMEventCriteria criteria) throws DBException {
        // Empty user and address sets add no restriction.
        return admin(criteria, Set.of(), Set.of());
    }

    /**
     * Returns the first column of the first row as a long and fails if there is no row; the last
     * test also uses it to read a COUNT.
     */
    private static long id(String sql, String value) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection(); var stat = db.prepareStatement(sql)) {
            stat.setString(1, value);
            try (ResultSet rs = stat.executeQuery()) {
                assertTrue(rs.next());
                return rs.getLong(1);
            }
        }
    }

    @Test
    void historyOfOwnUserAnonymousSessionAdminAndSupervisor() throws Exception {
        // The alice2 cursor also returns both alice1 executions, so a user's own history spans all
        // sessions of that user. Results come newest first.
        assertEquals(List.of("select b from s", "UPDATE t SET a=1", "SELECT a FROM t"),
            read(service.getQueryHistoryCursor(new QMCursorFilter(alice2, queries(), null))));
        // The anonymous user only sees its own QM session
        assertEquals(List.of("SELECT n1"), read(service.getQueryHistoryCursor(new QMCursorFilter(anon1, queries(), null))));
        QMAdminCursorFilter both = new QMAdminCursorFilter(new QMAdminEventCriteria(queries(), Set.of("bob", "@anonymous@"), Set.of()), null);
        assertEquals(List.of("SELECT n2", "SELECT n1", "SELECT c FROM t"), read(service.getAdminQueryHistoryCursor(both)));
        // For the same filter, the supervisor cursor gives the same rows as the admin one.
        assertEquals(List.of("SELECT n2", "SELECT n1", "SELECT c FROM t"), read(service.getSupervisorQueryHistoryCursor(both)));
        // Without a session id, the user cursor refuses with a DBException.
        assertThrows(DBException.class, () -> service.getQueryHistoryCursor(new QMCursorFilter(null, queries(), null)));
    }

    @Test
    void eachCriterionNarrowsTheHistory() throws Exception {
        QMEventCriteria c = queries();
        // Matches regardless of case: both queries reading FROM t come back, but not "select b
        // from s" or the UPDATE.
        c.setSearchString("from T");
        assertEquals(List.of("SELECT c FROM t", "SELECT a FROM t"), all(c));
        assertEquals(List.of("select b from s", "UPDATE t SET a=1", "SELECT a FROM t"), admin(queries(), Set.of("alice"), Set.of()));
        assertEquals(List.of(), admin(queries(), Set.of("nobody"), Set.of()));
        // The session's address is stored without brackets
        assertEquals(List.of("select b from s"), admin(queries(), Set.of(), Set.of("::2")));
        c = queries();
        // The session criterion takes the database's numeric SESSION_ID, looked up by the id that
        // openSession returned.
        c.setSessionId(id("SELECT SESSION_ID FROM QM_USER_SESSION WHERE APP_SESSION_ID=?", alice1));
        assertEquals(List.of("UPDATE t SET a=1", "SELECT a FROM t"), all(c));
        c = queries();
        c.setDriverIds(Set.of("mysql"));
        assertEquals(List.of("select b from s"), all(c));
        c = queries();
        // With the statement id of bob's query as the last event id, only the events recorded
        // after it come back.
        c.setLastEventId(id("SELECT s.STATEMENT_ID FROM QM_STATEMENT s JOIN QM_QUERY q ON q.QUERY_ID=s.QUERY_ID WHERE q.QUERY_TEXT=?", "SELECT c FROM t"));
        assertEquals(List.of("SELECT n2", "SELECT n1"), all(c));
        c = queries();
        c.setProjectIds(Set.of("u_Other"));
        assertEquals(List.of("select b from s"), all(c));
        c = queries();
        c.setEventStatuses(Set.of(QMEventStatus.FAILED));
        assertEquals(List.of("UPDATE t SET a=1"), all(c));
        c.setEventStatuses(Set.of(QMEventStatus.SUCCESS));
        // Every execution except the failed UPDATE succeeded.
        assertEquals(5, all(c).size());
        c = queries();
        // An open end keeps everything from mark on. The second range ends at mark and keeps the
        // three earlier executions.
        c.setDateRange(new QMDateRange(mark, null));
        assertEquals(List.of("SELECT n2", "SELECT n1", "SELECT c FROM t"), all(c));
        c.setDateRange(new QMDateRange(mark.minusHours(1), mark));
        assertEquals(List.of("select b from s", "UPDATE t SET a=1", "SELECT a FROM t"), all(c));
        c = queries();
        c.setDataSourceIds(Set.of("my"));
        assertEquals(List.of("select b from s"), all(c));
        c = queries();
        c.setSchemas(Set.of("public"));
        assertEquals(List.of("UPDATE t SET a=1", "SELECT a FROM t"), all(c));
        c = queries();
        c.setCatalogs(Set.of("cat1"));
        assertEquals(List.of("select b from s"), all(c));
        // With query types selected, query events match by their purpose
        c = queries();
        c.setQueryTypes(new DBCExecutionPurpose[] {DBCExecutionPurpose.UTIL});
        assertEquals(List.of("select b from s"), all(c));
        // Object types: connections, transactions (no query text), none at all; empty queries skipped
        c = new QMEventCriteria();
        c.setSessionId(id("SELECT SESSION_ID FROM QM_USER_SESSION WHERE APP_SESSION_ID=?", bob));
        // With no object types set, all kinds come back for bob's session, newest first: the
        // query, the transaction with no text (null), and the connection.
        assertEquals(Arrays.asList("SELECT c FROM t", null, "#pg"), all(c));
        c.setObjectTypes(new QMObjectType[] {QMObjectType.txn});
        assertEquals(Arrays.asList((String) null), all(c));
        c.setObjectTypes(QMObjectType.values());
        c.setSkipEmptyQueries(true);
        // Skipping empty queries also drops the transaction, since it has no text.
        assertEquals(List.of("SELECT c FROM t", "#pg"), all(c));
        c.setObjectTypes(new QMObjectType[0]);
        assertEquals(List.of(), all(c));
        c.setObjectTypes(new QMObjectType[] {QMObjectType.session});
        c.setSessionId(null);
        c.setDriverIds(Set.of("mysql"));
        // With the session type and no session id, the driver criterion keeps only the mysql
        // connection, shown by its data source.
        assertEquals(List.of("#my"), all(c));
    }

    @Test
    void sortPagingScrollFilterAndClose() throws Exception {
        QMEventCriteria c = queries();
        // The loop ends with desc true and the DATE field, and the paging check below keeps both
        // settings.
        for (boolean desc : new boolean[] {false, true}) {
            c.setDesc(desc);
            c.setSortField(QMSortField.USER);
            List<String> byUser = all(c);
            // User names sort "@anonymous@" before "alice" before "bob". Within one user the newer
            // event stays first in both directions, so the anonymous pair reads n2 then n1 either
            // way.
            assertEquals(desc ? "SELECT c FROM t" : "SELECT n2", byUser.getFirst());
            assertEquals(desc ? "SELECT n1" : "SELECT c FROM t", byUser.getLast());
            c.setSortField(QMSortField.DRIVER);
            // Only one execution uses mysql, so it is last when drivers sort descending.
            // Ascending, the postgres events end with the oldest one.
            assertEquals(desc ? "select b from s" : "SELECT a FROM t", all(c).getLast());
            c.setSortField(QMSortField.QUERY_TEXT);
            // Text order is case-sensitive: uppercase letters sort before lowercase ones, so
            // "select b from s" comes last.
            List<String> texts = List.of("SELECT a FROM t", "SELECT c FROM t", "SELECT n1", "SELECT n2", "UPDATE t SET a=1", "select b from s");
            assertEquals(desc ? texts.reversed() : texts, all(c));
            c.setSortField(QMSortField.DATE);
            assertEquals(desc ? "SELECT n2" : "SELECT a FROM t", all(c).getFirst());
        }
        // A page holds the fetching size plus one row that tells another page exists
        c.setFetchingSize(2);
        // With a fetching size of 2, the result holds three rows, the three newest by date.
        assertEquals(List.of("SELECT n2", "SELECT n1", "SELECT c FROM t"), all(c));

        // The event filter drops UPDATE executions from the alice1 cursor, leaving two SELECTs,
        // one of them from alice2's session.
        QMEventFilter noUpdates = event -> !(event.getObject() instanceof QMMStatementExecuteInfo e && e.getQueryString().startsWith("UPDATE"));
        assertEquals(List.of("select b from s", "SELECT a FROM t"),
            read(service.getQueryHistoryCursor(new QMCursorFilter(alice1, queries(), noUpdates))));

        QMEventCursor cursor = service.getAdminQueryHistoryCursor(new QMAdminCursorFilter(new QMAdminEventCriteria(queries(), Set.of(), Set.of()), null));
        // scroll(1) stands on the second row (JDBC row 2); reading goes on after it
        cursor.scroll(1, MONITOR);
        // The admin order is n2, n1, then SELECT c FROM t, which is the third row.
        assertEquals("SELECT c FROM t", ((QMMStatementExecuteInfo) cursor.nextEvent(MONITOR).getObject()).getQueryString());
        cursor.close();
        // Once closed, the cursor answers with a DBException.
        assertThrows(DBException.class, () -> cursor.hasNextEvent(MONITOR));

        // A cursor whose query fails gives its connection back
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS WHERE USER_NAME = ?";
        // Counts the H2 sessions opened as user QM; id reads that COUNT as a long.
        long open = id(sessions, "QM");
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection()) {
            // Renaming a table the history queries need makes every cursor query fail.
            db.createStatement().execute("ALTER TABLE QM_DBEAVER_PROJECT RENAME TO QM_PROJECT_AWAY");
        }
        // Three attempts, so losing one session per failure would show up as a difference of
        // three.
        for (int i = 0; i < 3; i++) {
            assertThrows(DBException.class, () -> all(queries()));
        }
        assertEquals(open, id(sessions, "QM"));
    }

    @Test
    void searchQueryHistory() throws Exception {
        // Searches through QMDBModel instead of a cursor; the text filter matches only the two
        // SELECTs reading from t.
        QMDBQueryFilter filter = new QMDBQueryFilter();
        filter.setQueryText("FROM t");
        List<QMDBQueryRecord> records = QMDBModel.getInstance().searchQueryHistory(filter);
        assertEquals(Set.of("SELECT a FROM t", "SELECT c FROM t"), Set.copyOf(records.stream().map(QMDBQueryRecord::getQueryText).toList()));
        QMDBQueryRecord a = records.stream().filter(r -> r.getQueryText().startsWith("SELECT a")).findFirst().orElseThrow();
        // The record keeps the statement purpose as its id.
        assertEquals(DBCExecutionPurpose.USER.getId(), a.getStatementPurpose());
        filter.setQueryText(null);
        filter.setMaxRows(4);
        // All six executions are query records, so a limit of four returns four, and an offset of
        // four leaves two.
        assertEquals(4, QMDBModel.getInstance().searchQueryHistory(filter).size());
        filter.setRowOffset(4);
        assertEquals(2, QMDBModel.getInstance().searchQueryHistory(filter).size());
    }
}
