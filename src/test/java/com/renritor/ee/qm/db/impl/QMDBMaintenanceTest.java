/*
 * Tests the managed QM database server that startHost launches when no database configuration is
 * given, with its metadata under the workspace's .metadata folder. Most tests record one execution
 * through startWithHistory. They then drive maintenance through the model's maintenance controller
 * or the QMDB_CONTROL procedure, and check the history, the server's metadata properties and its
 * log. Other tests plant older or newer database files or schema versions before startup. They
 * check that opening a session fails with the matching exception, and that recover brings the
 * history back or moves the unusable file aside. tearDown stops the host and kills the server
 * process, so each test starts a fresh one.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMIncompatibleDatabaseException;
import com.renritor.ee.qm.QMNewerSchemaException;
import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.app.QMChatImageFiles;
import com.renritor.ee.qm.app.QMDBDatabaseMigratorTest;
import com.renritor.ee.qm.db.model.QMDBMaintenanceController;
import com.renritor.ee.qm.launcher.QMDBLauncher;
import com.renritor.model.qm.QMService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMUnavailableException;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.utils.CommonUtils;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Maintenance of the managed QM database through QMDB_CONTROL, and the managed database's
 * version checks.
 */
class QMDBMaintenanceTest {

    @TempDir
    Path workspace;

    /**
     * The server's metadata folder, which holds the properties that QMDBServerTest.meta reads
     * (pid, port, state, dbPath), the credentials file, the log and the database files.
     */
    private Path metaDir() {
        return workspace.resolve(".metadata").resolve(QMDBLauncher.META_DIR);
    }

    @AfterEach
    void tearDown() throws Exception {
        QMTestSupport.stopHost();
        QMDBServerTest.killServer(metaDir());
    }

    /**
     * Records one execution of one query, so QM_QUERY holds one row afterwards.
     */
    private QMService startWithHistory() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, null);
        String sessionId = QMTestSupport.openSession(service);
        QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
        QMTestSupport.record(sessionId, connection,
            QMTestSupport.execution(connection, DBCExecutionPurpose.USER, "SELECT * FROM orders", null, null, 5, null));
        return service;
    }

    /**
     * The table name is joined into the SQL text, so only constant table names are passed.
     */
    private static long count(String table) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection();
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * QMDB_CONTROL answers with a single string row.
     */
    private static String control(String command) throws Exception {
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection();
             ResultSet rs = db.createStatement().executeQuery("CALL QMDB_CONTROL('" + command + "', NULL)")) {
            rs.next();
            return rs.getString(1);
        }
    }

    private String port() throws Exception {
        return QMDBServerTest.meta(metaDir()).getProperty("port");
    }

    @Test
    void backupHoldsTheData() throws Exception {
        startWithHistory();
        Path backup = workspace.resolve("backups/qm.zip");
        QMDBModel.getInstance().getMaintenanceController().backup(new VoidProgressMonitor(), backup);
        assertTrue(Files.size(backup) > 0);
        try (var zip = new java.util.zip.ZipFile(backup.toFile())) {
            // The backup holds the current database file under its own name.
            assertNotNull(zip.getEntry("qmdb_v3.mv.db"));
        }
    }

    @Test
    void maintenanceWorksAfterTheModelRecoveredFromADeadServer() throws Exception {
        startWithHistory();
        // Kills the server process by its recorded pid and waits until it has exited.
        ProcessHandle.of(Long.parseLong(QMDBServerTest.meta(metaDir()).getProperty("pid"))).ifPresent(process -> {
            process.destroy();
            process.onExit().join();
        });
        // A pooled connection to the dead server fails once; the model then restarts the server
        long queries = -1;
        // At most three reads. The assert allows failures on the first two only, so the third must
        // succeed.
        for (int attempt = 0; attempt < 3 && queries < 0; attempt++) {
            try {
                queries = count("QM_QUERY");
            } catch (DBException | SQLException e) {
                assertTrue(attempt < 2, e.getMessage());
            }
        }
        assertEquals(1, queries);
        Path backup = workspace.resolve("backups/qm.zip");
        QMDBModel.getInstance().getMaintenanceController().backup(new VoidProgressMonitor(), backup);
        assertTrue(Files.size(backup) > 0);
    }

    @Test
    void repairAndCompactKeepTheHistory() throws Exception {
        startWithHistory();
        QMDBMaintenanceController<?> controller = QMDBModel.getInstance().getMaintenanceController();
        String port = port();
        controller.repair(new VoidProgressMonitor());
        // Repair restarts the server, which comes back on a new port in the RUNNING state with the
        // row kept.
        assertNotEquals(port, port());
        assertEquals("RUNNING", QMDBServerTest.meta(metaDir()).getProperty("state"));
        assertEquals(1, count("QM_QUERY"));

        QMDBModel.getInstance().getMaintenanceController().compact(new VoidProgressMonitor());
        assertEquals(1, count("QM_QUERY"));
        // The server still answers a control command after compaction.
        assertEquals("PONG", control("PING"));
        String log = Files.readString(metaDir().resolve("qm-server.log"));
        assertTrue(log.contains("REPAIR finished") && log.contains("COMPACT finished"), log);
    }

    @Test
    void cleanEmptiesTheDatabaseAndTheChatImages() throws Exception {
        startWithHistory();
        // Chat images sit beside the database files in the metadata folder; the nested file checks
        // that clean deletes the whole tree.
        Path images = QMChatImageFiles.getDirectory(metaDir().resolve("qmdb"));
        Files.createDirectories(images.resolve("conversation/batch"));
        Files.writeString(images.resolve("conversation/batch/0.png"), "png");

        QMDBModel.getInstance().getMaintenanceController().clean(new VoidProgressMonitor());
        assertFalse(Files.exists(images));
        assertEquals(0, count("QM_QUERY"));
        // After clean, the schema is created again at version 40; later tests write 41 and 39 to
        // pose as a newer and an older schema.
        assertEquals(40, new QMSchemaVersionManager().getCurrentSchemaVersion(null, QMDBModel.getInstance().getDatabaseConnection(), null));
    }

    @Test
    void secondRequestDuringMaintenanceAndUnknownCommands() throws Exception {
        startWithHistory();
        // An unknown command makes the call fail with an SQLException.
        assertThrows(SQLException.class, () -> control("DEFRAGMENT"));
        Properties meta = QMDBServerTest.meta(metaDir());
        String password = Files.readString(metaDir().resolve(".database-credentials.dat")).trim();
        // Connects straight to the managed server over TCP, with the port and database path from
        // its metadata and the password from the credentials file.
        String url = "jdbc:h2:tcp://localhost:" + meta.getProperty("port") + "/" + meta.getProperty("dbPath");
        try (Connection first = DriverManager.getConnection(url, "qmdb", password);
             Connection second = DriverManager.getConnection(url, "qmdb", password)) {
            assertEquals("COMPACT_ACCEPTED", call(first, "COMPACT"));
            // While COMPACT runs, a second command on another connection is refused.
            assertEquals("MAINTENANCE_IN_PROGRESS", call(second, "CLEAN"));
        }
        // A client starting now waits for the maintenance instead of starting a second server
        QMTestSupport.stopHost();
        QMService service = QMTestSupport.startHost(workspace, null);
        assertEquals(1, count("QM_QUERY"));
        // The same pid means the restarted host reused the server that ran the compaction.
        assertEquals(meta.getProperty("pid"), QMDBServerTest.meta(metaDir()).getProperty("pid"));
        assertNotNull(service);
    }

    private static String call(Connection connection, String command) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery("CALL QMDB_CONTROL('" + command + "', NULL)")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void managedServerMigratesAnOlderDatabase() throws Exception {
        Files.createDirectories(metaDir());
        // The credentials file holds the password the old database is created with below.
        Files.writeString(metaDir().resolve(".database-credentials.dat"), "old-secret");
        Properties credentials = new Properties();
        credentials.setProperty("user", "qmdb");
        credentials.setProperty("password", "old-secret");
        QMDBDatabaseMigratorTest.createDatabase(metaDir().resolve("qmdb"), "1.4.200", credentials);

        QMTestSupport.startHost(workspace, null);
        assertEquals(1, count("QM_QUERY_FILTER"));
        // The server moved the history into qmdb_v3 and runs on it, while the old qmdb.mv.db file
        // stays in place.
        assertEquals(metaDir().resolve("qmdb_v3").toString(), QMDBServerTest.meta(metaDir()).getProperty("dbPath"));
        assertTrue(Files.exists(metaDir().resolve("qmdb.mv.db")));
    }

    @Test
    void newerDatabaseIsRecoveredByForceCreate() throws Exception {
        Files.createDirectories(metaDir());
        // A database file that the server cannot open, which it reports as NEWER_DATABASE.
        Files.writeString(metaDir().resolve("qmdb_v3.mv.db"), "H:2,block:2,blockSize:1000,chunk:1,created:0,format:4,version:4\n");
        QMService service = QMTestSupport.startHost(workspace, null);
        QMIncompatibleDatabaseException error = CommonUtils.getCauseOfType(
            assertThrows(DBException.class, () -> QMTestSupport.openSession(service)), QMIncompatibleDatabaseException.class);
        assertEquals("NEWER_DATABASE", QMDBServerTest.meta(metaDir()).getProperty("state"));

        QMEmbeddedService embedded = (QMEmbeddedService) service;
        assertTrue(embedded.canRecover(error));
        // Recovery moves the unusable file aside under a name with an .unusable- suffix, after
        // which a session opens again.
        embedded.recover(new VoidProgressMonitor(), error);
        assertNotNull(QMTestSupport.openSession(service));
        try (var files = Files.list(metaDir())) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("qmdb_v3.mv.db.unusable-")));
        }
    }

    @Test
    void recoveryFromANewerDatabaseBesideTheCurrentOneKeepsTheCurrentFile() throws Exception {
        startWithHistory();
        String pid = QMDBServerTest.meta(metaDir()).getProperty("pid");
        QMTestSupport.stopHost();
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(process -> {
            process.destroy();
            process.onExit().join();
        });
        // A qmdb_v4 file beside the current qmdb_v3 one makes the next start fail as incompatible.
        Files.writeString(metaDir().resolve("qmdb_v4.mv.db"), "H:2,block:2,blockSize:1000,chunk:1,created:0,format:4,version:4\n");
        QMService service = QMTestSupport.startHost(workspace, null);
        QMIncompatibleDatabaseException error = CommonUtils.getCauseOfType(
            assertThrows(DBException.class, () -> QMTestSupport.openSession(service)), QMIncompatibleDatabaseException.class);
        ((QMEmbeddedService) service).recover(new VoidProgressMonitor(), error);
        assertNotNull(QMTestSupport.openSession(service));

        // The file that held the history is moved aside whole, not deleted
        Path kept;
        try (var files = Files.list(metaDir())) {
            kept = files.filter(file -> file.getFileName().toString().startsWith("qmdb_v3.mv.db.unusable-")).findFirst().orElseThrow();
        }
        // The copy gets a .mv.db name because the H2 URL below names the database without that
        // extension.
        Files.copy(kept, workspace.resolve("kept.mv.db"));
        try (Connection db = DriverManager.getConnection("jdbc:h2:" + workspace.resolve("kept"), "qmdb",
                Files.readString(metaDir().resolve(".database-credentials.dat")).trim());
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM QM_QUERY")) {
            rs.next();
            // The file set aside still opens with the same credentials and holds the one recorded
            // query.
            assertEquals(1, rs.getLong(1));
        }
    }

    @Test
    void newerSchemaIsRecoveredByAcceptingIt() throws Exception {
        startWithHistory();
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection(); Statement statement = db.createStatement()) {
            // Marks the schema one version newer than the 40 this client creates.
            statement.execute("UPDATE QM_INFO SET VERSION=41");
        }
        QMTestSupport.stopHost();
        QMService service = QMTestSupport.startHost(workspace, null);
        QMNewerSchemaException error = CommonUtils.getCauseOfType(
            assertThrows(DBException.class, () -> QMTestSupport.openSession(service)), QMNewerSchemaException.class);

        ((QMEmbeddedService) service).recover(new VoidProgressMonitor(), error);
        assertNotNull(QMTestSupport.openSession(service));
        assertEquals(1, count("QM_QUERY"));
    }

    @Test
    void olderSchemaOfAServerStartedElsewhereIsRefused() throws Exception {
        startWithHistory();
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection(); Statement statement = db.createStatement()) {
            // Marks the schema one version older than the client's.
            statement.execute("UPDATE QM_INFO SET VERSION=39");
        }
        // The model of another client: the running server was not started by it
        QMDBModel.shutdown();
        QMDBModel other = QMDBModel.getInstance();
        assertFalse(other.isInitialized());
        // The fresh model refuses the older schema on a server it did not start, and the message
        // is compared word for word.
        QMUnavailableException error = assertThrows(QMUnavailableException.class, () -> other.initializeTaskRunStorage(new VoidProgressMonitor()));
        assertEquals("QMDB schema version does not match this client version for a managed server started by another client", error.getMessage());
    }
}
