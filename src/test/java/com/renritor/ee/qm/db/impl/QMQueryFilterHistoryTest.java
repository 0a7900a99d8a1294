/*
 * Exercises the embedded query-manager service against an H2 file database in a temporary
 * workspace. It covers saved query-filter history, smart-completion history, data-source connect
 * errors, the ping reply and the database information. start brings up the host and opens a
 * session before each test, and tearDown stops the host, so every test gets a fresh database.
 * Checks go both through the service's own read methods and through raw SQL on the model's
 * connection via rows.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.jkiss.dbeaver.model.qm.meta.QMMDataSourceConnectErrorInfo;

import static org.junit.jupiter.api.Assertions.*;

class QMQueryFilterHistoryTest {

    @TempDir
    Path workspace;
    QMEmbeddedService service;
    /**
     * Opened anew before each test and passed to every service call; saveDataSourceConnectError
     * with a session id that was never opened throws DBException.
     */
    String session;

    @BeforeEach
    void start() throws Exception {
        service = (QMEmbeddedService) QMTestSupport.startHost(workspace, QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        session = QMTestSupport.openSession(service);
    }

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    /**
     * Flattens a result set into one string, joining columns with '|' and ending each row with
     * ';', so rows (a, 1) and (b, 2) give "a|1;b|2;". A SQL NULL comes out as the text "null", an
     * empty result gives "", and the connection is closed after each call.
     */
    private static String rows(String sql) throws Exception {
        StringBuilder result = new StringBuilder();
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection(); ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    result.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : ";");
                }
            }
        }
        return result.toString();
    }

    @Test
    void queryFilterHistory() throws Exception {
        String query = "SELECT * FROM orders";
        Instant older = Instant.parse("2024-01-01T00:00:00Z");
        service.saveQueryFilterValue(session, new QMQueryFilter(query, "id > 10", "Big", older, 1));
        service.saveQueryFilterValue(session, new QMQueryFilter(query, "status = 'open'", null, older.plusSeconds(60), 2));
        // Saving the same text again rewrites its row
        service.saveQueryFilterValue(session, new QMQueryFilter(query, "id > 10", "Bigger", older, 3));
        // History comes back newest lastUsed first, so the 'status' filter, saved 60 seconds
        // later, precedes 'id > 10'. The re-save left a single 'id > 10' entry carrying the label
        // "Bigger" and use count 3.
        assertEquals(List.of(new QMQueryFilter(query, "status = 'open'", null, older.plusSeconds(60), 2),
            new QMQueryFilter(query, "id > 10", "Bigger", older, 3)), List.copyOf(service.getQueryFilterHistory(session, query)));
        assertTrue(service.getQueryFilterHistory(session, "SELECT 1").isEmpty());

        // Only the text picks the filter here; the zero count and null time passed in are not
        // taken over. The stored count goes from 3 to 4 and lastUsed becomes the current time,
        // which moves the entry to the front.
        service.useQueryFilter(session, new QMQueryFilter(query, "id > 10", null, null, 0));
        QMQueryFilter used = service.getQueryFilterHistory(session, query).iterator().next();
        assertEquals("id > 10", used.text());
        assertEquals(4, used.useCount());
        assertTrue(used.lastUsed().isAfter(older.plusSeconds(60)));

        // Deleting the same filter twice does not throw, but using it after the delete does.
        service.deleteQueryFilterValue(session, used);
        service.deleteQueryFilterValue(session, used);
        assertEquals(List.of("status = 'open'"), service.getQueryFilterHistory(session, query).stream().map(QMQueryFilter::text).toList());
        assertThrows(DBException.class, () -> service.useQueryFilter(session, used));
    }

    @Test
    void completionHistoryConnectErrorsPingAndDatabaseInfo() throws Exception {
        // Saving with a null and then an empty database for the same data source, schema and text
        // updates one row whose count reaches 2. A different schema gets its own row.
        service.saveSmartCompletionHistory(session, "pg", "Local PG", null, "public", "all orders", "SELECT * FROM orders");
        service.saveSmartCompletionHistory(session, "pg", "Local PG", "", "public", "all orders", "SELECT * FROM orders");
        service.saveSmartCompletionHistory(session, "pg", "Local PG", null, "sales", "all orders", "SELECT * FROM sales.orders");
        assertEquals("public|all orders|2;sales|all orders|1;",
            rows("SELECT DEFAULT_SCHEMA,NATURAL_TEXT,COMPLETION_COUNT FROM QM_AI_COMPLETION_HISTORY ORDER BY DEFAULT_SCHEMA"));
        // Reads match on data-source id, name and schema: the empty database finds the row saved
        // with null, and another name finds nothing.
        assertEquals(1, service.readSmartCompletionHistory(session, "pg", "Local PG", "", "public", 0).size());
        assertEquals(0, service.readSmartCompletionHistory(session, "pg", "Other", null, "public", 0).size());
        service.saveSmartCompletionHistory(session, "pg", "Local PG", null, "public", "open orders", "SELECT 1");
        // With a second text saved for the same key, a limit of 0 returns both rows and a limit of
        // 1 returns only one.
        assertEquals(2, service.readSmartCompletionHistory(session, "pg", "Local PG", null, "public", 0).size());
        assertEquals(1, service.readSmartCompletionHistory(session, "pg", "Local PG", null, "public", 1).size());

        // Two errors for one data-source id leave a single QM_DATASOURCE row holding the later
        // name, URL and driver. The 200-character message is stored as 128 characters and the
        // blank one with length 0.
        service.saveDataSourceConnectError(session, new QMMDataSourceConnectErrorInfo("ora", "Oracle", "oracle", null, "auth", "x".repeat(200)));
        service.saveDataSourceConnectError(session, new QMMDataSourceConnectErrorInfo("ora", "Oracle 2", "oracle", "jdbc:oracle:x", "net", " "));
        assertEquals("ora|Oracle 2|jdbc:oracle:x|oracle;", rows("SELECT DATASOURCE_ID,NAME,URL,DRIVER FROM QM_DATASOURCE"));
        assertEquals("ora|auth|128;ora|net|0;", rows("SELECT DATASOURCE_ID,ERROR_TYPE,LENGTH(ERROR_MESSAGE) FROM QM_CONNECT_ERROR ORDER BY ERROR_TYPE"));
        assertThrows(DBException.class, () -> service.saveDataSourceConnectError("no-session", new QMMDataSourceConnectErrorInfo("ora", "o", "o", null, "t", "m")));

        assertEquals("pong (QM)", service.ping());
        assertEquals("H2", service.getInternalDatabaseInformation().databaseProductName());
    }
}
