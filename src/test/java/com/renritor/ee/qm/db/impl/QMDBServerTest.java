/*
 * Checks the lifecycle of the managed QM database server process: first start, reuse by another
 * client, restart on changed options, idle exit, start retries after OutOfMemoryError, restart
 * after a kill, and a server run on its own. Each test gets its own temporary workspace. Most
 * tests start a host through QMTestSupport and record queries through recordQuery, which counts
 * rows in QM_QUERY over the model's connection. They then read the properties file the server
 * writes under metaDir() to get its pid, state, database path and port. tearDown stops the host
 * first and then kills any server still recorded, so no process outlives its test.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.app.QMDBServerMain;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.renritor.ee.qm.launcher.QMDBLauncher;
import com.renritor.model.qm.QMService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.utils.FileMutex;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The managed QM database: the QMDB server process started, reused, restarted and stopped by
 * QMDBLauncher.
 */
class QMDBServerTest {

    /**
     * JUnit makes a fresh directory for each test, so each test starts its own server with its own
     * lock, meta file and database.
     */
    @TempDir
    Path workspace;

    /**
     * Directory where the launcher and server keep the meta file, lock file, qmdb.conf,
     * qm-server.log and the database files.
     */
    private Path metaDir() {
        return workspace.resolve(".metadata").resolve(QMDBLauncher.META_DIR);
    }

    /**
     * Loads the properties file the server writes (keys read here: pid, state, dbPath, port,
     * h2.allowedClasses); if the file does not exist yet, Files.newInputStream throws and the test
     * fails.
     */
    static Properties meta(Path metaDir) throws IOException {
        Properties meta = new Properties();
        try (InputStream in = Files.newInputStream(metaDir.resolve(QMDBServerMain.META_FILE))) {
            meta.load(in);
        }
        return meta;
    }

    /**
     * Does nothing when no meta file was written; when the recorded pid no longer names a live
     * process, ProcessHandle.of is empty and nothing is killed either.
     */
    static void killServer(Path metaDir) throws Exception {
        if (Files.exists(metaDir.resolve(QMDBServerMain.META_FILE))) {
            ProcessHandle.of(Long.parseLong(meta(metaDir).getProperty("pid"))).ifPresent(process -> {
                process.destroyForcibly();
                // Waiting for the exit means the process has ended before JUnit removes the
                // temporary directory.
                process.onExit().join();
            });
        }
    }

    /**
     * The host is stopped before the kill so the client side closes its connections first; a
     * server the test already shut down is skipped by killServer.
     */
    @AfterEach
    void tearDown() throws Exception {
        QMTestSupport.stopHost();
        killServer(metaDir());
    }

    /**
     * Overwrites qmdb.conf. The timeout is a String so a test can write a non-numeric value:
     * writeConf("-Xmx200m", "2") writes "javaOpts=-Xmx200m\nidleTimeoutSeconds=2\n".
     */
    private void writeConf(String javaOpts, String idleTimeout) throws IOException {
        Files.createDirectories(metaDir());
        Files.writeString(metaDir().resolve("qmdb.conf"), "javaOpts=" + javaOpts + "\nidleTimeoutSeconds=" + idleTimeout + "\n");
    }

    /**
     * Returns the total number of rows in QM_QUERY, not just this call's rows, so two calls
     * against the same database give 1 and then 2.
     */
    private long recordQuery(QMService service, String query) throws Exception {
        String sessionId = QMTestSupport.openSession(service);
        QMMConnectionInfo connection = QMTestSupport.connection("General", "pg", "postgres");
        QMTestSupport.record(sessionId, connection, QMTestSupport.execution(connection, DBCExecutionPurpose.USER, query, null, null, 1, null));
        // The connection comes from the QMDBModel singleton, so it reads whatever database the
        // running host opened, whether managed or configured.
        try (Connection db = QMDBModel.getInstance().getDatabaseConnection();
             ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM QM_QUERY")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Returns true when no live process has this pid or it ends within the given seconds, and
     * false on timeout; other failures of get() propagate.
     */
    private static boolean waitForExit(long pid, long seconds) throws Exception {
        var process = ProcessHandle.of(pid);
        if (process.isEmpty()) {
            return true;
        }
        try {
            process.get().onExit().get(seconds, TimeUnit.SECONDS);
            return true;
        } catch (java.util.concurrent.TimeoutException e) {
            return false;
        }
    }

    /**
     * A null config makes startHost use the managed server. While it runs, its database lies at
     * metaDir/qmdb_v3 and the lock file is held; after shutdown both the process and the lock are
     * gone.
     */
    @Test
    void firstUseStartsTheServerWhichShutsDownOnRequest() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, null);
        assertEquals(1, recordQuery(service, "SELECT 1"));
        Properties meta = meta(metaDir());
        assertEquals("RUNNING", meta.getProperty("state"));
        assertEquals(metaDir().resolve("qmdb_v3").toString(), meta.getProperty("dbPath"));
        assertTrue(QMDBModel.getInstance().isManaged());
        assertTrue(FileMutex.isLocked(metaDir().resolve(QMDBServerMain.LOCK_FILE)));

        QMDBModel.getInstance().stopServerIfRunning();
        // The pid is taken from meta read before the shutdown request, because the server may
        // change or remove the file when it stops.
        assertTrue(waitForExit(Long.parseLong(meta.getProperty("pid")), 10));
        assertFalse(FileMutex.isLocked(metaDir().resolve(QMDBServerMain.LOCK_FILE)));
    }

    /**
     * The first host starts the server, a separate JVM runs the example on the same workspace, and
     * a third launcher in this JVM must reuse the server. The unchanged pid shows that no second
     * server was started.
     */
    @Test
    void secondClientProcessReusesTheRunningServer() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, null);
        recordQuery(service, "SELECT 1");
        String pid = meta(metaDir()).getProperty("pid");

        // The README example as a second host process on the same workspace
        Process example = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dqmdb.drivers.dir=" + System.getProperty("qmdb.drivers.dir"),
            "-cp", System.getProperty("java.class.path"),
            "com.renritor.ee.qm.example.QMHostExample", workspace.toString())
            .redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot block on a full pipe.
        String output = new String(example.getInputStream().readAllBytes());
        assertEquals(0, example.waitFor(), output);
        assertTrue(output.contains("query: UPDATE orders SET status = 'sent' WHERE id = 7 | rows: 1"), output);
        assertEquals(pid, meta(metaDir()).getProperty("pid"));

        // A launcher built from the same managed config finds the running server, so it does not
        // own it and reports that server's pid.
        QMDatabaseConfig.H2DatabaseConfig config = (QMDatabaseConfig.H2DatabaseConfig) QMDatabaseConfig.getManagedDatabaseConfig(workspace.resolve(".metadata"));
        QMDBLauncher second = new QMDBLauncher(new org.h2.Driver(), config);
        second.start(new VoidProgressMonitor());
        assertFalse(second.isServerOwner());
        assertEquals(Long.parseLong(pid), second.getInstanceInfo().pid());
        // 4 rows: the first query, this one, and so two rows from the example process, all in the
        // one shared database.
        assertEquals(4, recordQuery(service, "SELECT 2"));
    }

    /**
     * Changing h2.allowedClasses in javaOpts makes the next host replace the running server. The
     * row count of 2 shows the new server opened the same database, and the old process must exit.
     */
    @Test
    void otherAllowedClassesRestartTheServer() throws Exception {
        recordQuery(QMTestSupport.startHost(workspace, null), "SELECT 1");
        String pid = meta(metaDir()).getProperty("pid");
        QMTestSupport.stopHost();

        writeConf("-Xmx200m -Dh2.allowedClasses=java.util.UUID", "60");
        QMService service = QMTestSupport.startHost(workspace, null);
        assertEquals(2, recordQuery(service, "SELECT 2"));
        Properties meta = meta(metaDir());
        assertNotEquals(pid, meta.getProperty("pid"));
        // The configured classes come first and are followed by a comma, so more entries follow
        // them in the value the server records.
        assertTrue(meta.getProperty("h2.allowedClasses").startsWith("java.util.UUID,"));
        assertTrue(waitForExit(Long.parseLong(pid), 10));
    }

    /**
     * With a 2-second idle timeout the server exits after the host stops. A timeout that is not a
     * positive integer is refused by start with an IOException before any server is launched.
     */
    @Test
    void idleServerExitsAndInvalidTimeoutIsRefused() throws Exception {
        writeConf("-Xmx200m", "2");
        recordQuery(QMTestSupport.startHost(workspace, null), "SELECT 1");
        long pid = Long.parseLong(meta(metaDir()).getProperty("pid"));
        QMTestSupport.stopHost();
        assertTrue(waitForExit(pid, 20));

        writeConf("-Xmx200m", "soon");
        QMDatabaseConfig.H2DatabaseConfig config = (QMDatabaseConfig.H2DatabaseConfig) QMDatabaseConfig.getManagedDatabaseConfig(workspace.resolve(".metadata"));
        IOException error = assertThrows(IOException.class, () -> new QMDBLauncher(new org.h2.Driver(), config).start(new VoidProgressMonitor()));
        assertEquals("Invalid value for 'idleTimeoutSeconds' in qmdb.conf: 'soon'. Expected positive integer (seconds).", error.getMessage());
    }

    /**
     * Only the platform is started here, not a host, so the launcher is driven directly and its
     * IOException reaches the test.
     */
    @Test
    void outOfMemoryAtStartIsRetriedWithLargerHeaps() throws Exception {
        // Too little metaspace fails every start with an OutOfMemoryError, whatever the heap
        writeConf("-Xmx200m -XX:MaxMetaspaceSize=5m", "60");
        QMDatabaseConfig.H2DatabaseConfig config = (QMDatabaseConfig.H2DatabaseConfig) QMDatabaseConfig.getManagedDatabaseConfig(workspace.resolve(".metadata"));
        QMTestSupport.startPlatform(workspace, new org.jkiss.dbeaver.runtime.StandInApplication());
        QMDBLauncher launcher = new QMDBLauncher(new org.h2.Driver(), config);
        IOException error = assertThrows(IOException.class, () -> launcher.start(new VoidProgressMonitor()));
        assertTrue(error.getMessage().contains("Detected startup OutOfMemoryError"), error.getMessage());
        // Each start attempt writes a log line containing "(max heap"; the count of 4 fixes how
        // many attempts are made before the launcher gives up.
        List<String> heaps = new ArrayList<>();
        for (String line : Files.readAllLines(metaDir().resolve("qm-server.log"))) {
            if (line.contains("(max heap")) {
                heaps.add(line.substring(line.indexOf("(max heap")));
            }
        }
        assertEquals(4, heaps.size(), heaps.toString());
    }

    /**
     * isOutOfMemory must find an OutOfMemoryError anywhere in the cause chain: under H2's own
     * conversion, nested two levels below a generic SQLException, and not when no such cause
     * exists.
     */
    @Test
    void outOfMemoryWrappedByH2CountsAsStartupOutOfMemory() {
        assertTrue(QMDBServerMain.isOutOfMemory(org.h2.message.DbException.convert(new OutOfMemoryError("Java heap space")).getSQLException()));
        assertTrue(QMDBServerMain.isOutOfMemory(new java.sql.SQLException("General error", "HY000", 50000,
            new IllegalStateException("MVStoreException", new OutOfMemoryError("Java heap space")))));
        assertFalse(QMDBServerMain.isOutOfMemory(new java.sql.SQLException("Table not found", "42S02", 42102)));
    }

    /**
     * The server is killed behind the model's back. The loop allows up to three attempts: a
     * failure on attempt 0 or 1 is accepted, while a failure on attempt 2 fails the assertion.
     */
    @Test
    void killedServerIsRestartedForTheConnectedModel() throws Exception {
        QMService service = QMTestSupport.startHost(workspace, null);
        recordQuery(service, "SELECT 1");
        String pid = meta(metaDir()).getProperty("pid");
        ProcessHandle.of(Long.parseLong(pid)).ifPresent(process -> {
            process.destroy();
            process.onExit().join();
        });

        // A pooled connection to the dead server fails once; the next ones come from a restarted server
        long queries = -1;
        for (int attempt = 0; attempt < 3 && queries < 0; attempt++) {
            try {
                queries = recordQuery(service, "SELECT 2");
            } catch (org.jkiss.dbeaver.DBException e) {
                assertTrue(attempt < 2, e.getMessage());
            }
        }
        // Two rows and a new pid show a restarted server on the same database file, holding both
        // the first and the last query.
        assertEquals(2, queries);
        assertNotEquals(pid, meta(metaDir()).getProperty("pid"));
    }

    /**
     * Runs QMDBServerMain as its own process with a database path, user and 3-second idle timeout.
     * Driver manifests are written first from the full driver catalog. The test then connects with
     * the generated password, expects PONG from the control procedure, and expects exit code 0
     * after the idle period.
     */
    @Test
    void serverStartedByItselfAnswersPingAndExitsWhenIdle() throws Exception {
        Files.createDirectories(metaDir());
        QMTestSupport.startPlatform(workspace, new org.jkiss.dbeaver.runtime.StandInApplication());
        com.renritor.ee.qm.launcher.QMDBDriverManifests.write(metaDir(), com.renritor.ee.qm.launcher.QMDBDriverCatalog.allDriverIds());
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), QMDBServerMain.class.getName(),
            metaDir().resolve("qmdb").toString(), "--user", "qmdb", "--idle-timeout", "3")
            .redirectErrorStream(true).start();
        Path metaFile = metaDir().resolve(QMDBServerMain.META_FILE);
        // Polls for the meta file for up to 100 × 100 ms = 10 s; if it never appears, meta() below
        // throws.
        for (int i = 0; i < 100 && !Files.exists(metaFile); i++) {
            Thread.sleep(100);
        }
        Properties meta = meta(metaDir());
        // The password is read from the credentials file that belongs to the database path the
        // server recorded; trim removes surrounding whitespace such as a trailing newline.
        String password = Files.readString(QMDBServerMain.getCredentialsFile(Path.of(meta.getProperty("dbPath")))).trim();
        String url = QMDatabaseConfig.H2DatabaseConfig.buildUrl(Path.of(meta.getProperty("dbPath")), Integer.parseInt(meta.getProperty("port")));
        try (Connection connection = DriverManager.getConnection(url, "qmdb", password);
             ResultSet rs = connection.createStatement().executeQuery("CALL QMDB_CONTROL('PING', NULL)")) {
            rs.next();
            assertEquals("PONG", rs.getString(1));
        }
        assertTrue(server.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, server.exitValue());
    }
}
