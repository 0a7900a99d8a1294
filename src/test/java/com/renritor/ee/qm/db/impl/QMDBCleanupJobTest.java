/*
 * Checks the query-manager history cleanup against an embedded H2 database in a temporary
 * workspace. Each test calls createData to start the host and fill every table the cleanup touches
 * with rows dated 100 days or 1 day back. It then either drives the cleanup through two
 * preferences and startCleanupJob, or runs the conversation TTL job directly. Finally it compares
 * the snapshot that state takes before and after. The helpers reach the database through
 * QMDBModel.getInstance, so they only work between createData and tearDown, which stops the host
 * after each test.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.app.QMChatImageFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jkiss.dbeaver.model.ai.qm.QMAIContextObject;
import org.jkiss.dbeaver.model.ai.qm.QMAIContextObjectType;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class QMDBCleanupJobTest {

    /**
     * Both instants are fixed once per class load. With a 30-day cleanup window OLD falls outside
     * and RECENT inside; with a 120-day TTL both fall inside.
     */
    static final Instant OLD = Instant.now().minus(100, ChronoUnit.DAYS);
    static final Instant RECENT = Instant.now().minus(1, ChronoUnit.DAYS);

    @TempDir
    Path workspace;
    QMEmbeddedService service;
    Path images;
    /**
     * Conversation ids in creation order, so the chat at index i is the one state prints as "ci".
     */
    final List<String> chats = new ArrayList<>();

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    /**
     * Binds args to the placeholders in order. An Instant becomes a Timestamp so it fits a
     * timestamp column; any other value, such as the epoch-millisecond long for FINISH_TIME, is
     * bound unchanged. Each call takes its own connection and closes it.
     */
    static void update(String sql, Object... args) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection(); PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i] instanceof Instant t ? Timestamp.from(t) : args[i]);
            }
            st.executeUpdate();
        }
    }

    /**
     * Collects the first column of every row as a string, in whatever order the database returns
     * them; state sorts them afterwards.
     */
    static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection();
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    /**
     * Builds a run record whose start is one second before its finish. For the running record
     * finish is 0, so start is -1000 until createData rewrites FINISH_TIME.
     */
    static DBTTaskRunRecord run(String id, long finish, DBTTaskRunRecord.Status status) {
        return new DBTTaskRunRecord(id, "task", "Task", "type", "Type", "General", "General", finish - 1000, finish, status, false, null, null);
    }

    /** Old and recent rows of every kind; chats: old flagged, recent flagged, old unflagged, recent unflagged. */
    void createData() throws Exception {
        service = (QMEmbeddedService) QMTestSupport.startHost(workspace, QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        images = QMChatImageFiles.getDirectory(workspace.resolve("qm/qmdb"));
        String session = QMTestSupport.openSession(service);
        QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
        // The first execution also records the connection. Moving every event to OLD here leaves
        // only the second execution recent, so after a 30-day cleanup one event, one statement and
        // one query remain.
        QMTestSupport.record(session, connection, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT old", null, null, 1, null));
        update("UPDATE QM_EVENT SET EVENT_TIME = ?", OLD);
        QMTestSupport.record(session, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT new", null, null, 1, null));
        for (String query : List.of("SELECT old", "SELECT new")) {
            // Filters titled after the two queries let state show which filter survives along with
            // its query.
            service.saveQueryFilterValue(session, new QMQueryFilter(query, "x > 1", query, Instant.now(), 1));
        }
        QMDBTaskRunStorage runs = QMDBTaskRunStorage.getInstance();
        runs.saveRun(run("old", OLD.toEpochMilli(), DBTTaskRunRecord.Status.SUCCESS));
        runs.saveRun(run("recent", RECENT.toEpochMilli(), DBTTaskRunRecord.Status.FAILED));
        runs.saveRun(run("running", 0, DBTTaskRunRecord.Status.RUNNING));
        // The running run gets an old finish time, so the tests show that age alone does not
        // remove a RUNNING run.
        update("UPDATE QM_TASK_RUN SET FINISH_TIME = ? WHERE RUN_ID = 'running'", OLD.toEpochMilli());
        for (int i = 0; i < 4; i++) {
            UUID id = UUID.randomUUID();
            chats.add(id.toString());
            // Each chat gets one context object and one message carrying one image, so it has rows
            // in the message and context tables and its own image folder.
            service.saveConversation(session, QMAIChatStorageTest.chat(id, Set.of(new QMAIContextObject("t", QMAIContextObjectType.TABLE)),
                QMAIChatStorageTest.message(1, 0, null, List.of(QMAIChatStorageTest.image("a.png", "png")))));
            // i=0 gives old flagged, i=1 recent flagged, i=2 old unflagged and i=3 recent
            // unflagged, matching chats index 0 to 3.
            update("UPDATE QM_AI_CONVERSATION SET LAST_MESSAGE_AT = ?, IS_DELETED = ? WHERE CONVERSATION_ID = ?",
                i % 2 == 0 ? OLD : RECENT, i < 2 ? "Y" : "N", id.toString());
        }
    }

    /** Rows of every table the jobs touch (chats as c0..c3) and which chats keep image folders. */
    List<String> state() throws Exception {
        List<String> state = new ArrayList<>();
        for (String sql : List.of("SELECT COUNT(*) FROM QM_EVENT", "SELECT COUNT(*) FROM QM_STATEMENT", "SELECT COUNT(*) FROM QM_QUERY",
            "SELECT FILTER_TITLE FROM QM_QUERY_FILTER", "SELECT RUN_ID FROM QM_TASK_RUN", "SELECT CONVERSATION_ID FROM QM_AI_CONVERSATION",
            "SELECT CONVERSATION_ID FROM QM_AI_CONVERSATION WHERE IS_DELETED = 'Y'", "SELECT CONVERSATION_ID FROM QM_AI_CONVERSATION_MESSAGE",
            "SELECT CONVERSATION_ID FROM QM_AI_CONTEXT_HISTORY")) {
            // Conversation ids become their cN label and every list is sorted, so the strings
            // depend neither on random UUIDs nor on row order; counts pass through unchanged.
            state.add(String.join(",", column(sql).stream().map(v -> chats.contains(v) ? "c" + chats.indexOf(v) : v).sorted().toList()));
        }
        state.add(String.join(",", chats.stream().filter(c -> Files.exists(images.resolve(c))).map(c -> "c" + chats.indexOf(c)).toList()));
        return state;
    }

    /**
     * Sets both cleanup preferences before starting the job, which reads them. Disabled, or 0
     * days, should leave the data alone.
     */
    void cleanup(boolean enabled, int days) {
        DBPPreferenceStore preferences = DBWorkbench.getPlatform().getPreferenceStore();
        preferences.setValue("qmdb.autoCleanup", enabled);
        preferences.setValue("qmdb.maxStoreHistoryDays", days);
        QMDBModel.getInstance().startCleanupJob(new VoidProgressMonitor());
    }

    @Test
    void cleanupRemovesOldRowsAndFlaggedChats() throws Exception {
        createData();
        cleanup(true, 30);
        // Expected: one event, statement and query left, and only the SELECT new filter. The old
        // finished run is gone. c0, old and flagged, is gone entirely; c1, recent and flagged,
        // keeps its conversation row but loses its messages, context and images. c2 and c3 are
        // untouched.
        assertEquals(List.of("1", "1", "1", "SELECT new", "recent,running", "c1,c2,c3", "c1", "c2,c3", "c2,c3", "c2,c3"), state());
    }

    @Test
    void cleanupOffOrWithoutDaysAndFailedCleanupChangeNothing() throws Exception {
        createData();
        List<String> before = state();
        cleanup(false, 30);
        cleanup(true, 0);
        assertEquals(before, state());
        // A failure rolls the whole cleanup back and keeps the image folders
        update("ALTER TABLE QM_AI_CONTEXT_HISTORY RENAME TO QM_HIDDEN");
        // With the context table renamed the cleanup fails partway, and the table is renamed back
        // before state queries it.
        cleanup(true, 30);
        update("ALTER TABLE QM_HIDDEN RENAME TO QM_AI_CONTEXT_HISTORY");
        assertEquals(before, state());
    }

    @Test
    void ttlJobFlagsOldChats() throws Exception {
        createData();
        List<String> before = state();
        QMDBAIConversationTtlJob job = new QMDBAIConversationTtlJob(DBWorkbench.getPlatform(), QMDBModel.getInstance());
        // TTL 0 and -1 leave every image folder. A 120-day TTL is longer than OLD's age, so no
        // chat is newly flagged, yet the already flagged c0 and c1 lose their folders while their
        // rows stay.
        for (String ttl : List.of("0", "-1", "120")) {
            DBWorkbench.getPlatform().getPreferenceStore().setValue("qmdb.ai.conversation.ttl", ttl);
            job.doJob(new VoidProgressMonitor());
            assertEquals(ttl.equals("120") ? "c2,c3" : "c0,c1,c2,c3", state().getLast());
            // Only the image-folder entry may change; the first nine entries are the table
            // contents.
            assertEquals(before.subList(0, 9), state().subList(0, 9));
        }
        // Default: 7 days
        DBWorkbench.getPlatform().getPreferenceStore().setValue("qmdb.ai.conversation.ttl", (String) null);
        job.doJob(new VoidProgressMonitor());
        // Index 6 is the flagged list. c2, 100 days old, is now flagged and loses its folder,
        // while c3, one day old, keeps both.
        assertEquals(List.of("c0,c1,c2", "c3"), List.of(state().get(6), state().getLast()));
    }
}
