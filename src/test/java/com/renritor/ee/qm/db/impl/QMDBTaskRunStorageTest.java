/*
 * Checks the QM database's task run storage, reached through QMDBAdapterFactory as a
 * DBTTaskRunStorage. It covers saving and updating runs, filtering, ordering and paging in
 * findRuns, findRunWindow, findTaskTypes and deleteRuns. It also covers importing legacy run
 * history from task-stats meta.json and project tasks.json files on first query, opening the model
 * lazily in exclusive mode, and storing runs on the managed server. Most tests call start(), which
 * launches a host on an embedded H2 file under the workspace; tearDown stops it after each test.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.internal.QMDBAdapterFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord.Status;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage.Filter;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage.Filter.Order;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage.TaskType;
import org.jkiss.dbeaver.registry.task.TaskRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.StandInApplication;

import static org.junit.jupiter.api.Assertions.*;

class QMDBTaskRunStorageTest {

    /**
     * Shared because VoidProgressMonitor holds nothing per call.
     */
    private static final VoidProgressMonitor MONITOR = new VoidProgressMonitor();

    @TempDir
    Path workspace;

    @AfterEach
    void tearDown() {
        QMTestSupport.stopHost();
    }

    /**
     * Uses an embedded H2 file at workspace/qm/qmdb with the h2_embedded_v3 driver, so no server
     * process is involved.
     */
    private DBTTaskRunStorage start() throws Exception {
        QMTestSupport.startHost(workspace, QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        return storage();
    }

    /**
     * Asks the factory for the adapter of the current platform's application, so a platform or
     * host must already be started.
     */
    private static DBTTaskRunStorage storage() {
        return new QMDBAdapterFactory().getAdapter(DBWorkbench.getPlatform().getApplication(), DBTTaskRunStorage.class);
    }

    /**
     * Builds a finished or running run whose type name is the type id in upper case and whose
     * project name is "P" plus the id; run(..., "exp", "p1", ...) gives type name "EXP" and
     * project name "Pp1". hasLog is false and the result summary is null.
     */
    private static DBTTaskRunRecord run(String id, String task, String name, String type, String project,
                                        long start, long finish, Status status, String legacyId) {
        return new DBTTaskRunRecord(id, task, name, type, type.toUpperCase(), project, "P" + project,
            start, finish, status, false, legacyId, null);
    }

    /**
     * Every filter built here sorts by start time, ascending.
     */
    private static Filter filter(String project, String task, String type, Status status, Long from, Long to, String text) {
        return new Filter(project, task, type, status, from, to, text, Order.START_TIME, false);
    }

    private static List<String> ids(List<DBTTaskRunRecord> runs) {
        return runs.stream().map(DBTTaskRunRecord::id).toList();
    }

    /**
     * Reads the first page of up to 100 runs and keeps only their ids.
     */
    private static List<String> find(DBTTaskRunStorage storage, Filter filter) throws Exception {
        return ids(storage.findRuns(MONITOR, filter, 0, 100));
    }

    @Test
    void saveUpdatesARunningRunOnceAndFollowsTheRecordingSwitch() throws Exception {
        DBTTaskRunStorage storage = start();
        assertTrue(storage.isRecordingEnabled());
        // The preference only changes what isRecordingEnabled reports; the saveRun calls below
        // still store the run.
        DBWorkbench.getPlatform().getPreferenceStore().setValue("qmdb.taskHistory.disabled", true);
        assertFalse(storage.isRecordingEnabled());

        storage.saveRun(run("r1", "t1", "Task", "exp", "p1", 1000, 0, Status.RUNNING, null));
        DBTTaskRunRecord running = storage.findRuns(MONITOR, filter(null, null, null, null, null, null, null), 0, 10).getFirst();
        assertEquals(0, running.finishTime());
        assertEquals(Status.RUNNING, running.status());

        // While r1 is RUNNING, saving it again replaces the whole record. Once it has finished,
        // the later save with status FAILED is ignored, so the stored run stays equal to done.
        DBTTaskRunRecord done = new DBTTaskRunRecord("r1", "t1", "Task", "exp", "Export", "p1", "Project", 1000, 1500,
            Status.SUCCESS, true, null, "10 rows");
        storage.saveRun(done);
        storage.saveRun(run("r1", "t1", "Later", "exp", "p1", 1000, 9000, Status.FAILED, null));
        assertEquals(List.of(done), storage.findRuns(MONITOR, filter(null, null, null, null, null, null, null), 0, 10));
    }

    @Test
    void findFiltersOrdersPagesAndDeletes() throws Exception {
        DBTTaskRunStorage storage = start();
        storage.saveRun(run("r1", "t1", "Charlie 50%_!", "exp", "p1", 2000, 5000, Status.SUCCESS, "L1"));
        storage.saveRun(run("r2", "t2", "Alpha", "imp", "p1", 1000, 0, Status.RUNNING, null));
        storage.saveRun(run("r3", "t1", "Bravo 50ab!", "exp", "p2", 3000, 5500, Status.FAILED, "L3"));

        // Only p1's runs, ordered by start time: r2 (1000) before r1 (2000).
        assertEquals(List.of("r2", "r1"), find(storage, filter("p1", null, null, null, null, null, null)));
        assertEquals(List.of("r1", "r3"), find(storage, filter(null, "t1", null, null, null, null, null)));
        assertEquals(List.of("r2"), find(storage, filter(null, null, "imp", null, null, null, null)));
        assertEquals(List.of("r3"), find(storage, filter(null, null, null, Status.FAILED, null, null, null)));
        // Start-time bounds are inclusive: from 2000 keeps r1 (2000) and r3 (3000); to 2000 keeps
        // r2 (1000) and r1; from and to both 2000 keeps r1 alone.
        assertEquals(List.of("r1", "r3"), find(storage, filter(null, null, null, null, 2000L, null, null)));
        assertEquals(List.of("r2", "r1"), find(storage, filter(null, null, null, null, null, 2000L, null)));
        assertEquals(List.of("r1"), find(storage, filter(null, null, null, null, 2000L, 2000L, null)));
        // Wildcards and the escape character are literal; the match ignores case and also looks at project names
        assertEquals(List.of("r1"), find(storage, filter(null, null, null, null, null, null, "50%_!")));
        // "pP2" matches r3's project name "Pp2" only because the match ignores case.
        assertEquals(List.of("r3"), find(storage, filter(null, null, null, null, null, null, "pP2")));

        // Ties (same type or project) are broken by run id in the same direction
        Map<Order, List<String>> ascending = Map.of(
            Order.NAME, List.of("r2", "r3", "r1"),
            Order.TYPE, List.of("r1", "r3", "r2"),
            Order.PROJECT, List.of("r1", "r2", "r3"),
            Order.STATUS, List.of("r3", "r2", "r1"),
            Order.START_TIME, List.of("r2", "r1", "r3"),
            Order.FINISH_TIME, List.of("r2", "r1", "r3"),
            Order.DURATION, List.of("r2", "r3", "r1"));
        // Each order is checked both ways. Descending is the exact reverse of ascending,
        // tie-breaks included; for example, type ascending is r1, r3 (both exp, by id) then r2,
        // and descending is r2, r3, r1. For DURATION, the running r2 sorts before r3 (2500) and r1
        // (3000).
        for (Order order : Order.values()) {
            List<String> expected = ascending.get(order);
            assertEquals(expected, find(storage, new Filter(null, null, null, null, null, null, null, order, false)), order.name());
            List<String> descending = new java.util.ArrayList<>(expected);
            Collections.reverse(descending);
            assertEquals(descending, find(storage, new Filter(null, null, null, null, null, null, null, order, true)), order.name());
        }

        Filter all = filter(null, null, null, null, null, null, null);
        // With runs ordered r2, r1, r3, offset 1 and limit 1 give r1; offset 3 is past the end and
        // gives an empty list rather than an error. A negative offset or limit is refused.
        assertEquals(List.of("r1"), ids(storage.findRuns(MONITOR, all, 1, 1)));
        assertEquals(List.of(), ids(storage.findRuns(MONITOR, all, 3, 10)));
        assertThrows(IllegalArgumentException.class, () -> storage.findRuns(MONITOR, all, -1, 10));
        assertThrows(IllegalArgumentException.class, () -> storage.findRuns(MONITOR, all, 0, -1));
        // With a window of 2 the result here matches the first two runs by start time.
        assertEquals(List.of("r2", "r1"), ids(storage.findRunWindow(MONITOR, all, 2)));
        // Each type appears once, with the upper-cased name from run(), in type id order.
        assertEquals(List.of(new TaskType("exp", "EXP"), new TaskType("imp", "IMP")), storage.findTaskTypes(MONITOR));

        // deleteRuns(project, task, runId): "p1", "t1" removes r1 but not r3, which is in p2. The
        // third argument matches legacy ids ("L3" removes r3) as well as run ids. "r2" with the
        // wrong project removes nothing.
        storage.deleteRuns("p1", "t1", null);
        assertEquals(List.of("r2", "r3"), find(storage, all));
        storage.deleteRuns(null, null, "L3");
        assertEquals(List.of("r2"), find(storage, all));
        storage.deleteRuns("p2", null, "r2");
        assertEquals(List.of("r2"), find(storage, all));
        storage.deleteRuns("p1", null, "r2");
        assertEquals(List.of(), find(storage, all));
    }

    /**
     * Writes the legacy history file for one task and returns its path, so a test can rewrite it
     * or change its modification time.
     */
    private Path meta(String taskId, String runs) throws Exception {
        Path file = workspace.resolve(".metadata/task-stats/" + taskId + "/meta.json");
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "{\"runs\": [" + runs + "]}");
    }

    /**
     * Builds one legacy run as JSON, leaving out errorMessage and extraMessage when null;
     * legacyRun("a1", "202401151030", 2000, null, "10 rows") gives {"id": "a1", "startTime":
     * "202401151030", "duration": 2000, "extraMessage": "10 rows"}.
     */
    private static String legacyRun(String id, String startTime, long duration, String error, String extra) {
        return "{\"id\": \"" + id + "\", \"startTime\": \"" + startTime + "\", \"duration\": " + duration
            + (error == null ? "" : ", \"errorMessage\": \"" + error + "\"") + (extra == null ? "" : ", \"extraMessage\": \"" + extra + "\"") + "}";
    }

    /**
     * Writes a project's task definitions at <project>/.dbeaver/tasks.json, where the import looks
     * up task names, types and projects.
     */
    private void tasksJson(String project, String json) throws Exception {
        Path file = workspace.resolve(project + "/.dbeaver/tasks.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void legacyHistoryIsImportedOnTheFirstQuery() throws Exception {
        // taskA has a registered type and a label. taskB's type is not registered. taskC is
        // defined in both projects, and the "##tasksFolders" entry is not a task.
        TaskRegistry.getInstance().registerTaskType("dataExport", "Data export");
        tasksJson("projA", "{\"taskA\": {\"task\": \"dataExport\", \"label\": \"Export orders\"}, \"taskC\": {\"task\": \"x\"},"
            + " \"##tasksFolders\": [1]}");
        tasksJson("projB", "{\"taskB\": {\"task\": \"sqlScript\"}, \"taskC\": {\"task\": \"x\"}}");
        meta("taskA", legacyRun("a1", "202401151030", 2000, null, "10 rows") + "," + legacyRun("a2", "202401151100", 500, "Canceled", "stopped"));
        Files.writeString(workspace.resolve(".metadata/task-stats/taskA/a1.log"), "log");
        Path taskB = meta("taskB", legacyRun("b1", "202402010000", 100, "boom", "ignored") + "," + legacyRun("b2", "202402020000", -1, null, "x"));
        // The run id "../c1" makes this file bad, so the first query imports nothing at all. The
        // rewrite with month 13 keeps the import failing.
        meta("taskC", legacyRun("../c1", "202401010000", 1, null, null));

        DBTTaskRunStorage storage = start();
        Filter all = new Filter(null, null, null, null, null, null, null, Order.START_TIME, false);
        // A bad file fails the whole import, which is retried on each query until it succeeds
        assertEquals(List.of(), storage.findRuns(MONITOR, all, 0, 100));
        meta("taskC", legacyRun("c1", "202413010000", 1, null, null));
        assertEquals(List.of(), storage.findRuns(MONITOR, all, 0, 100));
        meta("taskC", legacyRun("c1", "202401010000", 1, null, null));

        List<DBTTaskRunRecord> runs = storage.findRuns(MONITOR, all, 0, 100);
        // Legacy start times are read as yyyyMMddHHmm in the system time zone, and the finish time
        // is start plus duration, so a1 ends at a1 + 2000 ms.
        long a1 = LocalDateTime.of(2024, 1, 15, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long b2 = LocalDateTime.of(2024, 2, 2, 0, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Imported runs sort by start time: c1 (1 Jan), a1 and a2 (15 Jan), b1 (1 Feb), b2 (2
        // Feb).
        assertEquals(List.of("c1", "a1", "a2", "b1", "b2"), runs.stream().map(DBTTaskRunRecord::legacyRunId).toList());
        assertEquals(new DBTTaskRunRecord(runs.get(1).id(), "taskA", "Export orders", "dataExport", "Data export", "projA", "projA",
            a1, a1 + 2000, Status.SUCCESS, true, "a1", "10 rows"), runs.get(1));
        // For taskC the task id stands in as the name, and its type and project are left empty;
        // taskA takes its label, registered type name and project.
        assertEquals(List.of("taskC|taskC|||", "taskA|Export orders|dataExport|Data export|projA"),
            runs.subList(0, 2).stream().map(r -> String.join("|", r.taskId(), r.taskName(), r.taskTypeId(), r.taskTypeName(), r.projectId())).toList());
        // errorMessage "Canceled" gives CANCELED with extraMessage as summary; any other error
        // gives FAILED with the error text as summary. With no error and a negative duration the
        // run is RUNNING without a summary. hasLog is true only for a1, which has a1.log.
        assertEquals(List.of("CANCELED|stopped|false", "FAILED|boom|false", "RUNNING|null|false"),
            runs.subList(2, 5).stream().map(r -> r.status() + "|" + r.resultSummary() + "|" + r.hasLog()).toList());
        // For the unregistered type, the type id is also used as the type name, and a RUNNING run
        // has finish time 0.
        assertEquals(new DBTTaskRunRecord(runs.get(4).id(), "taskB", "taskB", "sqlScript", "sqlScript", "projB", "projB",
            b2, 0, Status.RUNNING, false, "b2", null), runs.get(4));

        // A new model imports again, but only files newer than the last import
        storage.deleteRuns(null, null, null);
        // Only taskB's file is dated an hour ahead, so it alone is newer than the last import when
        // the restarted model imports again.
        Files.setLastModifiedTime(taskB, FileTime.fromMillis(System.currentTimeMillis() + 3_600_000));
        QMTestSupport.stopHost();
        storage = start();
        assertEquals(List.of("b1", "b2"), storage.findRuns(MONITOR, all, 0, 100).stream().map(DBTTaskRunRecord::legacyRunId).toList());
    }

    /**
     * In exclusive mode, starting the platform leaves the QM model closed; the first storage call
     * opens it.
     */
    @Test
    void exclusiveModelOpensForTaskRunStorageOnly() throws Exception {
        StandInApplication application = new QMTestSupport.ConfiguredApplication(
            QMTestSupport.h2FileConfig(workspace.resolve("qm/qmdb"), "h2_embedded_v3"));
        application.setExclusiveMode(true);
        QMTestSupport.startPlatform(workspace, application);
        assertFalse(QMDBModel.getInstance().isInitialized());
        assertEquals(List.of(), storage().findTaskTypes(MONITOR));
        assertTrue(QMDBModel.getInstance().isInitialized());
    }

    /**
     * A null config selects the managed server, and a saved run reads back equal over that server.
     */
    @Test
    void managedServerKeepsTaskRuns() throws Exception {
        QMTestSupport.startHost(workspace, null);
        DBTTaskRunStorage storage = storage();
        DBTTaskRunRecord run = run("m1", "t1", "Managed", "exp", "p1", 1000, 2000, Status.SUCCESS, null);
        storage.saveRun(run);
        assertEquals(List.of(run), storage.findRuns(MONITOR, filter(null, null, null, null, null, null, null), 0, 10));
    }
}
