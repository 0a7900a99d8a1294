/*
 * Starts, reuses and stops a separate JVM running QMDBServerMain, coordinating through files in
 * the workspace metadata folder's qmdb directory. start reads qmdb.conf and computes the H2
 * allowed-class list. It reuses a server whose info file points to an endpoint that answers PING
 * with PONG and reports that same list. Otherwise it takes the qmdb.lock launcher mutex, deletes a
 * stale info file only when the server's own lock is free, launches the process and polls the info
 * file until the server answers. Startup failures recognised as out-of-memory are retried with a
 * larger -Xmx within a three-minute budget, while the fields instanceInfo, lastKnownInstanceInfo
 * and ownedServerProcess carry the resolved server, the last parsed info file and ownership
 * between start, shutdownServer and isServerOwner.
 */
package com.renritor.ee.qm.launcher;

import com.renritor.ee.qm.app.QMDBControlBridge;
import com.renritor.ee.qm.app.QMDBServerMain;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.ext.h2.util.H2Utils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.FileMutex;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.OsgiUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.process.ProcessNameUtils;

/**
 * Holds the JDBC driver used for control calls and the config object that start fills in with the
 * resolved port and password.
 */
public class QMDBLauncher {

    private static final Log log = Log.getLog(QMDBLauncher.class);

    /**
     * Upper bound for waiting on a server this launcher did not start; a process it launched
     * itself gets the whole remaining startup budget instead.
     */
    private static final Duration START_ATTEMPT_TIMEOUT =
        Duration.ofSeconds(30);
    /**
     * Used both as the JDBC NETWORK_TIMEOUT of control calls and as the length of each of the up
     * to three exit waits when stopping a server.
     */
    private static final int CONTROL_TIMEOUT_MS = 3000;
    /**
     * Overall budget for one start call, shared by lock waiting, every relaunch and every port
     * wait; the timeout messages built from it report 180 seconds.
     */
    public static final Duration STARTUP_RECOVERY_TIMEOUT =
        Duration.ofMinutes(3);

    /**
     * Launcher-side mutex file in the meta directory that serialises launchers; the server process
     * is checked through its own QMDBServerMain.LOCK_FILE instead.
     */
    public static final String LOCK_FILE_NAME =
        "qmdb.lock";
    public static final String META_DIR =
        "qmdb";
    private static final String QMDB_CONF =
        "qmdb.conf";

    public static final String JAVA_OPTS =
        "javaOpts";
    public static final String IDLE_TIMEOUT_SECONDS =
        "idleTimeoutSeconds";

    /**
     * Heap assumed when the options carry no recognisable -Xmx; equal to the -Xmx200m of the
     * default config.
     */
    private static final int DEFAULT_XMX_MB = 200;
    /**
     * Heap ladder for out-of-memory retries: each retry takes the first entry above the current
     * heap, so 200 goes to 400, then 800, then 1600, and a heap of 1600 or more has no next step.
     */
    private static final int[] STARTUP_RECOVERY_XMX_MB =
        new int[]{DEFAULT_XMX_MB, 400, 800, 1600};
    public static final String XMX_OPT =
        "-Xmx";
    /**
     * Group 1 keeps the preceding whitespace or start of text, group 2 is the number and group 3
     * an optional m or g unit; the lookahead rejects other units, so -Xmx512k counts as no -Xmx at
     * all.
     */
    private static final Pattern XMX_PATTERN =
        Pattern.compile("(^|\\s)-Xmx(\\d+)([mMgG]?)(?=\\s|$)");
    /**
     * Suffix that start looks for at the end of an exception message to recognise an out-of-memory
     * exit when it holds no Process reference.
     */
    private static final String STARTUP_OUT_OF_MEMORY_MESSAGE =
        "Detected startup OutOfMemoryError";
    private static final String STARTUP_PROCESS_TERMINATED_MESSAGE =
        "QMDB server process terminated during startup";
    public static final String DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN =
        "DB server did not start within %d seconds";

    /**
     * Marker of a trailing _v plus digits in the database file name, stripped before the path is
     * passed to the server.
     */
    private static final String DB_VERSION_SUFFIX = "_v";
    /**
     * Appended to every H2 allowed-class list unless that list contains '*'.
     */
    private static final List<String> REQUIRED_H2_ALLOWED_CLASSES = List.of(
        "org.h2.mvstore.db.MVTableEngine",
        "org.h2.server.TcpServer",
        "org.h2.tools.Recover",
        QMDBControlBridge.class.getName());

    /**
     * Shared defaults; loadOrCreateConfig hands them out only as the fallback layer of a new
     * Properties, so setProperty on the returned object leaves them unchanged.
     */
    private static final Properties DEFAULT_QMDB_CONFIG =
        createDefaultConfig();

    private final Driver driver;
    private final QMDatabaseConfig.H2DatabaseConfig databaseConfig;

    /**
     * Server resolved by the last successful start or reuse; cleared by shutdown and while an
     * incompatible or stale server is being replaced.
     */
    private QMDBInstanceInfo instanceInfo;
    /**
     * Last info file that parsed, kept even when that server was unreachable, so shutdownServer
     * can still target it.
     */
    private QMDBInstanceInfo lastKnownInstanceInfo;
    /**
     * Handle for the server pid when this launcher launched it; isServerOwner compares it with the
     * pid in instanceInfo.
     */
    private ProcessHandle ownedServerProcess;
    /**
     * One-shot flag: start copies it on entry and clears it in finally, so it affects only the
     * next start call, whether that call succeeds or fails.
     */
    private boolean forceCreate;

    public QMDBLauncher(
        Driver driver,
        QMDatabaseConfig.H2DatabaseConfig databaseConfig) {

        this.driver = driver;
        this.databaseConfig = databaseConfig;
    }

    private static Properties createDefaultConfig() {
        Properties p =
            new Properties();

        p.setProperty(
            JAVA_OPTS,
            "-Xms100m -Xmx200m"
        );

        p.setProperty(
            IDLE_TIMEOUT_SECONDS,
            String.valueOf(60)
        );

        return p;
    }

    /**
     * Resolves a running server or launches one, then writes its port and password into
     * databaseConfig. Each pass of the loop either ends with instanceInfo set or throws, except
     * out-of-memory failures, which are retried with a higher heap. Example with default options:
     * an out-of-memory exit at -Xmx200m retries with -Xms100m -Xmx400m, then 800m, then 1600m; a
     * fourth such failure rethrows the exception.
     */
    public void start(DBRProgressMonitor monitor)
        throws IOException, DBException {

        Path qmdbDir =
            ensureMetaDir();

        Path infoFile =
            getMetaFile();

        // Captured once, so every relaunch within this call uses the same value.
        boolean forceCreateRequested =
            forceCreate;
        try {

            Properties config =
                loadOrCreateConfig(qmdbDir);

            String baseJavaOpts =
                config.getProperty(
                    JAVA_OPTS,
                    ""
                ).trim();

            // Computed once and used both to judge a running server and to launch a new one, so
            // the list the new server gets is the list it is later compared with.
            String h2AllowedClasses =
                getConfiguredH2AllowedClasses(baseJavaOpts);

            // A reachable server with a different allowed-class list is not reused here;
            // startUnderLockIfNeeded later stops it and relaunches.
            if (reuseIfRunning(infoFile, h2AllowedClasses)) {
                applyResolvedConfig();

                log.debug(
                    "[QMDB] DB ready on port "
                        + instanceInfo.port()
                );
                return;
            }

            String javaOpts =
                baseJavaOpts;

            // The ladder starts from the configured heap, or from 200 when no -Xmx is recognised.
            int currentXmxMb =
                parseXmxMegabytes(baseJavaOpts);

            int recoveryAttempts =
                0;

            // Based on System.nanoTime, so changes to the wall clock neither shorten nor stretch
            // the budget.
            long startupDeadline =
                System.nanoTime()
                    + STARTUP_RECOVERY_TIMEOUT.toNanos();

            while (System.nanoTime() < startupDeadline) {

                Process process =
                    null;

                try {

                    process =
                        startUnderLockIfNeeded(
                            qmdbDir,
                            infoFile,
                            javaOpts,
                            h2AllowedClasses,
                            startupDeadline,
                            forceCreateRequested
                        );

                    // A null result means a compatible server is already answering or maintenance
                    // is running; the wait then has no process to watch and is capped at 30
                    // seconds.
                    if (process == null) {
                        awaitAndLoadInstanceInfo(
                            infoFile,
                            startupDeadline,
                            null,
                            h2AllowedClasses
                        );
                    }

                    if (recoveryAttempts > 0) {
                        log.warn(
                            "[QMDB] startup recovered with temporary heap settings: "
                                + javaOpts
                        );
                    }

                    break;

                } catch (IOException e) {

                    // Read before terminateProcess, so the exit code reflects the server's own
                    // exit rather than a kill issued here.
                    // The process is null here when the start failed inside startUnderLockIfNeeded;
                    // its out-of-memory exit is then told by the exception's message.
                    boolean startupOutOfMemory =
                        isStartupOutOfMemory(process)
                            || CommonUtils.notEmpty(e.getMessage()).endsWith(STARTUP_OUT_OF_MEMORY_MESSAGE);

                    terminateProcess(process);

                    if (!startupOutOfMemory) {
                        throw e;
                    }

                    // Always derived from the original options with only the heap value replaced,
                    // so retries never pile up earlier changes.
                    String nextJavaOpts =
                        nextStartupJavaOpts(
                            baseJavaOpts,
                            currentXmxMb
                        );

                    // No larger heap step remains, so the out-of-memory failure is final.
                    if (nextJavaOpts == null) {
                        throw e;
                    }

                    javaOpts =
                        nextJavaOpts;

                    currentXmxMb =
                        parseXmxMegabytes(javaOpts);

                    recoveryAttempts++;

                    log.warn(
                        "[QMDB] startup failed, retrying with temporary heap settings: "
                            + STARTUP_OUT_OF_MEMORY_MESSAGE
                    );

                    RuntimeUtils.pause(100);
                }
            }

            // Reached only when the loop ran out of time without a successful pass.
            if (instanceInfo == null) {
                throw new IOException(
                    DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN
                        .formatted(STARTUP_RECOVERY_TIMEOUT.toSeconds())
                );
            }

            applyResolvedConfig();

            log.debug(
                "[QMDB] DB ready on port "
                    + instanceInfo.port()
            );

        } finally {
            forceCreate =
                false;
        }
    }

    /**
     * Forgets the resolved server locally; the server process keeps running. A later
     * shutdownServer call does nothing, because it relies on the lastKnownInstanceInfo cleared
     * here.
     */
    public void shutdown() {
        instanceInfo =
            null;
        lastKnownInstanceInfo =
            null;
        ownedServerProcess =
            null;
    }

    /**
     * Reads the info file without any lock; true only for a server that answers PING and reports
     * exactly the expected allowed-class string, which then becomes instanceInfo.
     */
    private boolean reuseIfRunning(
        Path infoFile,
        String expectedAllowedClasses) {

        QMDBInstanceInfo info =
            loadInstanceInfo(infoFile);

        if (!isRunningAndReachable(info)) {
            return false;
        }

        if (!Objects.equals(
            expectedAllowedClasses,
            info.h2AllowedClasses())) {

            return false;
        }

        log.trace(
            "[QMDB] DB already running on port "
                + info.port()
        );

        instanceInfo =
            info;

        // Ownership is kept only while the held handle still matches this server's pid and is
        // alive.
        if (!isServerOwner()) {
            ownedServerProcess =
                null;
        }

        return true;
    }

    /**
     * Runs under the launcher mutex, waiting for it no longer than the remaining budget. Returns
     * null when a compatible server already answers or maintenance holds the server lock, and
     * returns the started Process once the new server answers. A reachable server with other H2
     * class restrictions is shut down first. While the server lock is held but nothing answers, it
     * polls every 100 ms until the deadline.
     */
    private Process startUnderLockIfNeeded(
        Path qmdbDir,
        Path infoFile,
        String javaOpts,
        String expectedAllowedClasses,
        long startupDeadline,
        boolean forceCreateRequested)
        throws IOException, DBException {

        log.trace("[QMDB] Try to get lock");

        boolean waitingForServer = false;
        // Clamped at zero so a deadline already passed gives a zero wait instead of a negative
        // Duration.
        Duration lockTimeout =
            Duration.ofNanos(
                Math.max(
                    0,
                    startupDeadline - System.nanoTime()
                )
            );

        try (FileMutex ignored = FileMutex.tryLock(
            qmdbDir.resolve(LOCK_FILE_NAME),
            lockTimeout
        )) {

            while (System.nanoTime() < startupDeadline) {

                QMDBInstanceInfo info =
                    loadInstanceInfo(infoFile);

                if (isRunningAndReachable(info)) {

                    if (Objects.equals(
                        expectedAllowedClasses,
                        info.h2AllowedClasses())) {

                        return null;
                    }

                    log.debug(
                        "[QMDB] restarting server to apply H2 class restrictions"
                    );

                    // Stops the incompatible server; the relaunch below happens only once that
                    // server has released its lock, otherwise the loop keeps waiting.
                    shutdownServer(
                        info,
                        infoFile
                    );

                    instanceInfo =
                        null;
                }

                // True only when no process holds the server lock, meaning the info file is left
                // over and a new server may start.
                if (deleteStaleInstanceInfo(infoFile)) {
                    // Clears all state tied to the old server before a replacement is launched.
                    instanceInfo =
                        null;
                    lastKnownInstanceInfo =
                        null;
                    ownedServerProcess =
                        null;

                    log.trace("[QMDB] Starting launcher");
                    Process process =
                        startServerProcess(
                            databaseConfig,
                            javaOpts,
                            forceCreateRequested
                        );
                    // The process is killed here on failure because start never receives the
                    // reference when this method throws; start then has only the exception message
                    // to recognise an out-of-memory exit.
                    try {
                        awaitAndLoadInstanceInfo(
                            infoFile,
                            startupDeadline,
                            process,
                            expectedAllowedClasses
                        );
                        return process;
                    } catch (IOException e) {
                        terminateProcess(process);
                        throw e;
                    }
                }

                // During maintenance the server holds its lock but is not expected to answer;
                // returning null releases the launcher mutex and leaves the waiting to start.
                if (isMaintenanceInProgress(info, infoFile)) {
                    log.debug(
                        "[QMDB] Maintenance in progress; waiting for DB port"
                    );
                    return null;
                }

                if (!waitingForServer) {
                    log.debug(
                        "[QMDB] Server is still running; waiting for DB port or server lock"
                    );
                    waitingForServer = true;
                }

                TimeUnit.MILLISECONDS.sleep(100);
            }

            // After the deadline, a maintenance state still backed by the server lock is reported
            // apart from a plain timeout.
            if (isMaintenanceInProgress(
                loadInstanceInfo(infoFile),
                infoFile)) {

                throw new QMDBMaintenanceException(
                    "QMDB maintenance is in progress"
                );
            }

            throw new IOException(
                DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN
                    .formatted(STARTUP_RECOVERY_TIMEOUT.toSeconds())
            );

        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to a checked DBException.
            Thread.currentThread().interrupt();
            throw new DBException(
                "[QMDB] server startup interrupted",
                e
            );
        }
    }

    /**
     * Tries the server's own lock without waiting. A null lock means another process holds it, and
     * OverlappingFileLockException means this JVM already holds it; both count as a live server
     * and return false. Otherwise the info file is deleted while the lock is held, and the lock is
     * released on return, before the new server is launched.
     */
    private static boolean deleteStaleInstanceInfo(Path infoFile)
        throws IOException {

        // CREATE makes the lock file exist on the very first launch, so a missing lock file does
        // not block startup.
        try (
            FileChannel channel =
                FileChannel.open(
                    infoFile.resolveSibling(QMDBServerMain.LOCK_FILE),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
                )
        ) {
            FileLock lock;
            try {
                lock =
                    channel.tryLock();
            } catch (OverlappingFileLockException e) {
                return false;
            }

            if (lock == null) {
                return false;
            }

            try (lock) {
                Files.deleteIfExists(infoFile);
                return true;
            }
        }
    }

    /**
     * Waits for the port, then reads the info file again, because waitForDBPort only returns on
     * success and does not hand back the info it saw.
     */
    private void awaitAndLoadInstanceInfo(
        Path infoFile,
        long startupDeadline,
        Process process,
        String expectedAllowedClasses)
        throws IOException {

        waitForDBPort(
            infoFile,
            startupDeadline,
            process
        );

        QMDBInstanceInfo info =
            loadInstanceInfo(infoFile);

        if (!isRunningAndReachable(info)) {
            throw new IOException("QMDB failed to start");
        }

        // A server that came up with a different allowed-class string is rejected even though it
        // answers.
        if (!Objects.equals(
            expectedAllowedClasses,
            info.h2AllowedClasses())) {

            throw new IOException(
                "QMDB server started with unexpected H2 class restrictions"
            );
        }

        instanceInfo =
            info;

        // Ownership is taken from the pid written in the info file, not from the launched Process;
        // it is null when no process with that pid exists.
        if (process != null) {
            ownedServerProcess =
                ProcessHandle.of(
                    instanceInfo.pid()
                ).orElse(null);
        }
        else if (!isServerOwner()) {
            // When waiting on a server it did not launch, earlier ownership is kept only while it
            // still matches the resolved pid.
            ownedServerProcess =
                null;
        }
    }

    /**
     * Needs a prior successful start or reuse; the password is read from the credentials file
     * beside the instance's database path.
     */
    private void applyResolvedConfig()
        throws DBException {

        if (instanceInfo == null) {
            throw new DBException("QMDB instance info is not initialized");
        }

        databaseConfig.setPort(
            instanceInfo.port()
        );

        databaseConfig.setPassword(
            requireCredentials()
        );
    }

    /**
     * Stops the server recorded in the last parsed info file, holding the launcher mutex, which it
     * waits up to five seconds for. A failure to get the lock and an interrupt are only logged.
     */
    public void shutdownServer() {

        QMDBInstanceInfo knownInfo =
            lastKnownInstanceInfo;

        if (knownInfo == null) {
            return;
        }

        // The info file is expected beside the database path recorded in the known info.
        Path infoFile =
            Path.of(knownInfo.dbPath()).resolveSibling(QMDBServerMain.META_FILE);

        try (FileMutex ignored = FileMutex.tryLock(
            infoFile.resolveSibling(LOCK_FILE_NAME),
            Duration.ofSeconds(5)
        )) {
            shutdownServer(
                knownInfo,
                infoFile
            );
        } catch (IOException e) {
            log.debug(
                "[QMDB] Failed to acquire launcher lock for server shutdown",
                e
            );
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug(
                "[QMDB] Server shutdown interrupted",
                e
            );
        }
    }

    /**
     * Reads the info file before and after sending SHUTDOWN, so a server that has replaced the
     * known one is never terminated; when the file is absent, the command goes to the known info.
     * If the server still holds its lock afterwards, it waits 3 s for exit, then destroys, waits 3
     * s, and finally forces termination and waits once more.
     */
    private void shutdownServer(
        QMDBInstanceInfo knownInfo,
        Path infoFile) {

        QMDBInstanceInfo currentInfo =
            readInstanceInfo(infoFile);

        // Another pid, port or database path in the file means a different server now runs; it is
        // left alone.
        if (currentInfo != null
            && !isSameServerEndpoint(
                currentInfo,
                knownInfo)) {

            return;
        }

        QMDBInstanceInfo info =
            currentInfo == null
                ? knownInfo
                : currentInfo;

        log.debug(
            "[QMDB] shutting down server pid=" + info.pid()
        );

        sendShutdownCommand(info);

        try {
            // A free server lock means the server has released it after the graceful command, so
            // no termination is needed.
            if (!FileMutex.isLocked(
                infoFile.resolveSibling(QMDBServerMain.LOCK_FILE))) {

                return;
            }

            QMDBInstanceInfo latestInfo =
                readInstanceInfo(infoFile);

            // If the file has vanished or names a different server, the old one is gone or
            // replaced and its pid must not be killed.
            if (latestInfo == null
                || !isSameServerEndpoint(
                    latestInfo,
                    info)) {

                return;
            }
        } catch (IOException e) {
            log.debug(
                "[QMDB] Failed to check server lock before process termination",
                e
            );
            return;
        }

        ProcessHandle.of(info.pid()).ifPresent(ph -> {
            if (waitProcessExit(ph, CONTROL_TIMEOUT_MS)) {
                return;
            }

            ph.destroy();

            if (!waitProcessExit(ph, CONTROL_TIMEOUT_MS)) {
                ph.destroyForcibly();
                waitProcessExit(ph, CONTROL_TIMEOUT_MS);
            }
        });
    }

    /**
     * Two infos name the same server only when pid, port and database path all match; state and
     * allowed classes are ignored.
     */
    private static boolean isSameServerEndpoint(
        QMDBInstanceInfo first,
        QMDBInstanceInfo second) {

        return first.pid() == second.pid()
            && first.port() == second.port()
            && first.dbPath().equals(second.dbPath());
    }

    /**
     * Errors are only logged; the caller goes on to check the lock and terminate the process if
     * needed.
     */
    private void sendShutdownCommand(
        QMDBInstanceInfo info) {

        try {
            callControl(
                info,
                "SHUTDOWN"
            );
        } catch (Exception e) {
            log.debug(
                "[QMDB] graceful shutdown command failed",
                e
            );
        }
    }

    /**
     * Opens a new JDBC connection per call and runs the server's QMDB_CONTROL procedure with the
     * command and a null second argument, returning the first column of the first row, or null
     * when there is no row. The password comes from the credentials file beside the recorded
     * database path, not from databaseConfig. IFEXISTS=TRUE keeps H2 from creating a database, and
     * NETWORK_TIMEOUT limits each call to 3000 ms.
     */
    private String callControl(
        QMDBInstanceInfo info,
        String command)
        throws IOException, SQLException {

        Path dbPath =
            Path.of(info.dbPath());

        String password =
            Files.readString(
                QMDBServerMain.getCredentialsFile(dbPath)
            ).trim();

        String url =
            QMDatabaseConfig.H2DatabaseConfig.buildUrl(
                dbPath,
                info.port()
            );

        Properties props =
            new Properties();

        props.setProperty(
            "user",
            databaseConfig.getUser()
        );

        props.setProperty(
            "password",
            password
        );

        props.setProperty(
            "IFEXISTS",
            "TRUE"
        );

        props.setProperty(
            "NETWORK_TIMEOUT",
            String.valueOf(CONTROL_TIMEOUT_MS)
        );

        try (Connection conn = driver.connect(url, props)) {

            // Under the JDBC Driver contract, connect returns null for a URL the driver does not
            // handle.
            if (conn == null) {
                throw new SQLException("QMDB driver did not accept connection URL");
            }

            try (
                PreparedStatement ps = conn.prepareStatement(
                    "CALL QMDB_CONTROL(?, ?)")
            ) {

                ps.setString(1, command);
                ps.setString(2, null);

                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }
    }

    /**
     * Polls every 100 ms; true once the process has exited, false if it is still alive after
     * timeoutMs.
     */
    private static boolean waitProcessExit(
        ProcessHandle processHandle,
        long timeoutMs) {

        long deadline =
            System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(timeoutMs);

        while (processHandle.isAlive()
            && System.nanoTime() < deadline) {
            RuntimeUtils.pause(100);
        }

        return !processHandle.isAlive();
    }

    /**
     * A missing info, a port of zero or less, and any I/O or SQL failure of the PING call all
     * count as unreachable; only the answer PONG counts as reachable.
     */
    private boolean isRunningAndReachable(
        QMDBInstanceInfo info) {

        if (info == null
            || info.port() <= 0) {

            return false;
        }

        try {
            return "PONG".equals(
                callControl(
                    info,
                    "PING"
                )
            );
        } catch (IOException | SQLException e) {
            return false;
        }
    }

    /**
     * Does not create the directory; start has already done so through ensureMetaDir.
     */
    private Path getMetaFile()
        throws IOException {

        return getMetaDir(false)
            .resolve(QMDBServerMain.META_FILE);
    }

    /**
     * Prefers the credentials file beside a resolved server's database path, and falls back to the
     * file in the meta directory when no server is resolved.
     */
    private Path getCredentialFile()
        throws IOException {

        if (instanceInfo != null) {
            return QMDBServerMain.getCredentialsFile(
                Path.of(instanceInfo.dbPath())
            );
        }

        return getMetaDir(false)
            .resolve(QMDBServerMain.CREDENTIALS_FILE);
    }

    private Path ensureMetaDir()
        throws IOException {

        return getMetaDir(true);
    }

    /**
     * Always the qmdb folder in the workspace metadata folder; it is created only when asked for.
     */
    private Path getMetaDir(boolean createIfMissing)
        throws IOException {

        Path dir =
            DBWorkbench
                .getPlatform()
                .getWorkspace()
                .getMetadataFolder()
                .resolve(META_DIR);

        if (createIfMissing) {
            Files.createDirectories(dir);
        }

        return dir;
    }

    /**
     * Same as readInstanceInfo, but every successful parse is also remembered in
     * lastKnownInstanceInfo.
     */
    private QMDBInstanceInfo loadInstanceInfo(
        Path file) {

        QMDBInstanceInfo info =
            readInstanceInfo(file);

        if (info != null) {
            lastKnownInstanceInfo =
                info;
        }

        return info;
    }

    /**
     * Parses the info file as properties. port, pid and dbPath are required, and a missing one
     * gives null; state defaults to RUNNING, and a missing h2.allowedClasses never equals an
     * expected list. Unparseable numbers and read errors are logged and also give null.
     * lastKnownInstanceInfo is left untouched, so the checks inside shutdownServer do not change
     * the shutdown target.
     */
    private QMDBInstanceInfo readInstanceInfo(
        Path file) {

        if (!Files.exists(file)) {
            return null;
        }

        Properties props =
            new Properties();

        try (InputStream in =
                 Files.newInputStream(file)) {

            props.load(in);

            String portStr =
                props.getProperty("port");

            String pidStr =
                props.getProperty("pid");

            String dbPath =
                props.getProperty("dbPath");

            String h2AllowedClasses =
                props.getProperty("h2.allowedClasses");

            if (portStr == null
                || pidStr == null
                || dbPath == null) {

                return null;
            }

            int port =
                Integer.parseInt(portStr);

            long pid =
                Long.parseLong(pidStr);

            String state =
                props.getProperty(
                    "state",
                    "RUNNING"
                );

            return new QMDBInstanceInfo(
                pid,
                port,
                dbPath,
                state,
                h2AllowedClasses
            );

        } catch (Exception e) {
            log.error("Failed to read QMDB meta", e);
            return null;
        }
    }

    /**
     * Turns a missing or unreadable credentials file into a DBException.
     */
    public String requireCredentials()
        throws DBException {

        String pwd =
            readCredentialsFile();

        if (pwd == null) {
            throw new DBException("QMDB credentials missing");
        }

        return pwd;
    }

    /**
     * Returns null instead of throwing when the file is missing or unreadable; surrounding
     * whitespace is trimmed.
     */
    private String readCredentialsFile() {

        try {

            Path file =
                getCredentialFile();

            if (!Files.exists(file)) {
                log.warn("Credentials file missing: " + file);
                return null;
            }

            return Files.readString(file)
                .trim();

        } catch (IOException e) {
            log.error("Failed to credentials", e);
            return null;
        }
    }

    /**
     * A MAINTENANCE state counts only while the server lock is held, so a state left in the file
     * by a dead server is treated as stale.
     */
    private static boolean isMaintenanceInProgress(
        QMDBInstanceInfo info,
        Path infoFile)
        throws IOException {

        return info != null
            && "MAINTENANCE".equals(info.state())
            && FileMutex.isLocked(
            infoFile.resolveSibling(QMDBServerMain.LOCK_FILE)
        );
    }

    /**
     * No lock check here; waitForDBPort pairs this state with the launched process having exited,
     * or with having no process to watch.
     */
    private static boolean isNewerDatabaseDetected(
        QMDBInstanceInfo info) {

        return info != null
            && "NEWER_DATABASE".equals(info.state());
    }

    /**
     * Polls every 100 ms until the server answers PING, the launched process dies or the attempt
     * deadline passes. It then throws, naming the first cause that applies: out-of-memory exit,
     * maintenance, newer database, other process exit, timeout. Example: with 170 s left and no
     * process to watch, the attempt lasts 30 s and the timeout message reads "DB server did not
     * start within 30 seconds".
     */
    private void waitForDBPort(
        Path infoFile,
        long startupDeadline,
        Process process)
        throws IOException {

        long remainingNanos =
            startupDeadline - System.nanoTime();

        if (remainingNanos <= 0) {
            throw new IOException(
                DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN
                    .formatted(STARTUP_RECOVERY_TIMEOUT.toSeconds())
            );
        }

        long attemptTimeoutNanos =
            process == null
                ? Math.min(START_ATTEMPT_TIMEOUT.toNanos(), remainingNanos)
                : remainingNanos;

        long deadline =
            System.nanoTime() + attemptTimeoutNanos;

        while (System.nanoTime() < deadline) {

            QMDBInstanceInfo info =
                loadInstanceInfo(infoFile);

            if (isRunningAndReachable(info)) {
                return;
            }

            // A dead launched process cannot bring the server up, so the wait ends early.
            if (process != null && !process.isAlive()) {
                break;
            }

            RuntimeUtils.pause(100);
        }

        // The message ends with STARTUP_OUT_OF_MEMORY_MESSAGE, which start matches once it no
        // longer holds the Process.
        if (isStartupOutOfMemory(process)) {
            throw new IOException(
                DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN.formatted(
                    Duration.ofNanos(attemptTimeoutNanos).toSeconds()
                ) + ". " + STARTUP_OUT_OF_MEMORY_MESSAGE
            );
        }

        QMDBInstanceInfo info =
            loadInstanceInfo(infoFile);

        if (isMaintenanceInProgress(
            info,
            infoFile)) {

            throw new QMDBMaintenanceException(
                "QMDB maintenance is in progress"
            );
        }

        // While a launched process is still alive after the wait, this state is not reported and
        // the timeout message is used instead.
        if (isNewerDatabaseDetected(info)
            && (process == null || !process.isAlive())) {

            throw new QMDBNewerDatabaseException();
        }

        if (process != null && !process.isAlive()) {
            throw new IOException(
                STARTUP_PROCESS_TERMINATED_MESSAGE
                    + " (exit code "
                    + process.exitValue()
                    + ")"
            );
        }

        throw new IOException(
            DB_SERVER_DID_NOT_START_WITHIN_IN_SECONDS_PATTERN
                .formatted(Duration.ofNanos(attemptTimeoutNanos).toSeconds())
        );
    }

    /**
     * Builds and starts the server JVM command: the java executable, the options from javaOpts
     * with a recomputed -Dh2.allowedClasses, the bundle classpath, QMDBServerMain and its
     * arguments. The driver manifests are written into the meta directory first. Returns the
     * launched process without waiting for the server to answer.
     */
    private Process startServerProcess(
        QMDatabaseConfig.H2DatabaseConfig databaseConfig,
        String javaOpts,
        boolean forceCreateRequested)
        throws IOException, DBException {

        Path metaDir =
            ensureMetaDir();

        Properties config =
            loadOrCreateConfig(metaDir);

        QMDBDriverManifests.write(
            metaDir,
            QMDBDriverCatalog.allDriverIds()
        );

        // An idle timeout set on databaseConfig takes precedence over idleTimeoutSeconds from
        // qmdb.conf.
        long idleSeconds;

        if (databaseConfig.getServerIdleTimeout() != null) {

            idleSeconds =
                databaseConfig.getServerIdleTimeout().toSeconds();
        }
        else {
            idleSeconds =
                readIdleTimeoutSeconds(config);
        }

        List<String> serverArgs =
            new ArrayList<>();

        // The server receives the base path with any _v plus digits suffix removed.
        serverArgs.add(
            resolveServerBaseDbPath(databaseConfig.getDbFile())
                .normalize()
                .toString()
        );

        serverArgs.add("--user");
        serverArgs.add(databaseConfig.getUser());

        if (forceCreateRequested) {
            serverArgs.add("--force-create");
        }

        serverArgs.add("--idle-timeout");
        serverArgs.add(String.valueOf(idleSeconds));

        List<String> javaVmArgs =
            new ArrayList<>();

        // Splitting an empty string would give one empty argument, which would end up on the
        // command line; hence the check.
        if (!javaOpts.isEmpty()) {

            Collections.addAll(
                javaVmArgs,
                javaOpts.split("\\s+")
            );
        }

        String h2AllowedClassesOption =
            "-Dh2.allowedClasses";

        // Drops every allowed-class option from the user options and adds the computed one, so the
        // server gets exactly the list later compared with its info file.
        javaVmArgs.removeIf(
            arg -> arg.equals(h2AllowedClassesOption)
                || arg.startsWith(
                h2AllowedClassesOption + "="
            )
        );

        javaVmArgs.add(
            h2AllowedClassesOption
                + "="
                + getConfiguredH2AllowedClasses(javaOpts)
        );

        String javaExecutable =
            GeneralUtils.findJavaExecutable();

        String classpath =
            buildClasspath();

        List<String> cmd =
            new ArrayList<>();

        cmd.add(javaExecutable);
        cmd.addAll(javaVmArgs);
        cmd.add("-cp");
        cmd.add(classpath);
        cmd.add(QMDBServerMain.class.getName());
        cmd.addAll(serverArgs);

        List<String> command;

        if (RuntimeUtils.isWindows()) {

            command = QMDBLauncherSupport.buildCommand(
                log,
                metaDir,
                cmd,
                javaExecutable,
                javaVmArgs,
                classpath,
                serverArgs
            );

        } else {

            command = ProcessNameUtils.buildNamedCommand(
                "DBeaver QMDB",
                cmd
            );
        }

        log.trace(
            "Starting QMDB Server at: " + command
        );

        ProcessBuilder pb =
            new ProcessBuilder(command);

        pb.directory(metaDir.toFile());

        // Server stderr is appended to qm-server.log in the meta directory, so the log collects
        // output across launches.
        pb.redirectError(
            ProcessBuilder.Redirect.appendTo(
                metaDir.resolve("qm-server.log").toFile()
            )
        );

        Process launcherProcess =
            pb.start();

        // Catches only an immediate exit; later deaths are detected by waitForDBPort.
        if (!launcherProcess.isAlive()) {
            throw new IOException(
                "Launcher process terminated immediately"
            );
        }

        return launcherProcess;
    }

    /**
     * Takes the last -Dh2.allowedClasses token in the options, where a bare option without '='
     * means an empty value; without one, it uses H2Utils' system list. Example: '-Xmx200m
     * -Dh2.allowedClasses=a.B' gives 'a.B' followed by the four required classes, comma-separated,
     * while '-Dh2.allowedClasses=*' stays '*'. The result is compared as an exact string, so order
     * matters.
     */
    private static String getConfiguredH2AllowedClasses(
        String javaOpts) {

        String option =
            "-Dh2.allowedClasses";

        String configuredClasses =
            null;

        for (String arg : javaOpts.split("\\s+")) {

            if (arg.equals(option)) {
                configuredClasses =
                    "";
            }
            else if (arg.startsWith(option + "=")) {
                configuredClasses =
                    arg.substring(option.length() + 1);
            }
        }

        List<String> allowedClasses =
            new ArrayList<>(
                configuredClasses == null
                    ? H2Utils.getSystemAllowedClasses()
                    : CommonUtils.splitString(configuredClasses, ',')
            );

        if (!allowedClasses.contains("*")) {
            for (String requiredClass : REQUIRED_H2_ALLOWED_CLASSES) {
                if (!allowedClasses.contains(requiredClass)) {
                    allowedClasses.add(requiredClass);
                }
            }
        }

        return String.join(",", allowedClasses);
    }

    /**
     * Strips a trailing _v followed only by digits from the file name. Examples: qm_v3 becomes qm;
     * qm_v, qm_vx and qm_v3.db stay unchanged; a_v1_v2 becomes a_v1 because the last _v is used.
     */
    private static Path resolveServerBaseDbPath(
        Path dbFile) {

        Path normalized =
            dbFile.toAbsolutePath().normalize();

        String fileName =
            normalized.getFileName().toString();

        int suffixIndex =
            fileName.lastIndexOf(DB_VERSION_SUFFIX);

        if (suffixIndex < 0) {
            return normalized;
        }

        String versionSuffix =
            fileName.substring(
                suffixIndex
                    + DB_VERSION_SUFFIX.length()
            );

        if (versionSuffix.isEmpty()
            || !versionSuffix.chars().allMatch(Character::isDigit)) {

            return normalized;
        }

        return normalized.resolveSibling(
            fileName.substring(
                0,
                suffixIndex
            )
        );
    }

    public QMDBInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    public void setForceCreate(boolean forceCreate) {
        this.forceCreate = forceCreate;
    }

    /**
     * True only while the resolved server's pid matches the handle recorded when this launcher
     * started it, and that process is still alive.
     */
    public boolean isServerOwner() {
        return instanceInfo != null
            && ownedServerProcess != null
            && ownedServerProcess.pid() == instanceInfo.pid()
            && ownedServerProcess.isAlive();
    }

    /**
     * Duplicate bundle paths are dropped while keeping first-seen order; entries are made absolute
     * and joined with the platform path separator.
     */
    private String buildClasspath()
        throws IOException {

        LinkedHashSet<Path> entries =
            new LinkedHashSet<>(
                OsgiUtils.collectBundlePaths(
                    QMDBServerMain.class,
                    true
                )
            );

        return entries.stream()
            .map(Path::toAbsolutePath)
            .map(Path::normalize)
            .map(Path::toString)
            .collect(
                Collectors.joining(
                    File.pathSeparator
                )
            );
    }

    /**
     * An existing file is loaded as it is, without the defaults behind it, so callers pass their
     * own fallbacks to getProperty. A missing file is created with the defaults, and an empty
     * Properties backed by those defaults is returned.
     */
    private Properties loadOrCreateConfig(
        Path metaDir)
        throws IOException {

        Path confFile =
            metaDir.resolve(QMDB_CONF);

        if (Files.exists(confFile)) {
            return loadConfig(confFile);
        }

        Files.createDirectories(metaDir);
        writeConfig(confFile, DEFAULT_QMDB_CONFIG);

        return new Properties(DEFAULT_QMDB_CONFIG);
    }

    private Properties loadConfig(
        Path file)
        throws  IOException {

        Properties props =
            new Properties();

        try (InputStream in =
                 Files.newInputStream(file)) {
            props.load(in);
        }

        return props;
    }

    /**
     * Writes a sibling .tmp file and moves it over the target, atomically where the file system
     * supports it, so readers then never see a half-written config; otherwise it falls back to a
     * plain replacing move.
     */
    private void writeConfig(
        Path file,
        Properties props)
        throws IOException {

        Path tmp =
            file.resolveSibling(
                file.getFileName() + ".tmp"
            );

        try (OutputStream out =
                 Files.newOutputStream(
                     tmp,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE)) {
            props.store(out, "QMDB Server Configuration");
        }

        try {

            Files.move(
                tmp,
                file,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );

        } catch (AtomicMoveNotSupportedException e) {

            Files.move(
                tmp,
                file,
                StandardCopyOption.REPLACE_EXISTING
            );
        }
    }

    /**
     * Defaults to 60 when the key is missing; a non-numeric value, or one that is not above zero,
     * raises an IOException. Example: '0' fails with "Must be > 0", and 'abc' fails with the
     * "Expected positive integer" message.
     */
    private long readIdleTimeoutSeconds(Properties props)
        throws IOException {

        String raw =
            props.getProperty(
                IDLE_TIMEOUT_SECONDS,
                String.valueOf(60)
            );

        long seconds;

        try {
            seconds =
                Long.parseLong(raw);

        } catch (NumberFormatException e) {

            throw new IOException(
                "Invalid value for '" + IDLE_TIMEOUT_SECONDS + "' in qmdb.conf: '" + raw +
                    "'. Expected positive integer (seconds).",
                e
            );
        }

        if (seconds <= 0) {

            throw new IOException(
                "Invalid value for '" + IDLE_TIMEOUT_SECONDS + "' in qmdb.conf: '" + raw +
                    "'. Must be > 0."
            );
        }

        return seconds;
    }

    /**
     * Reads the first recognised -Xmx and converts it to megabytes: g multiplies by 1024, and a
     * bare number or m is taken as megabytes. Example: '-Xmx2g' gives 2048. Without a match, 200
     * is returned.
     */
    private int parseXmxMegabytes(String javaOpts) {

        Matcher matcher =
            XMX_PATTERN.matcher(javaOpts);

        if (!matcher.find()) {
            return DEFAULT_XMX_MB;
        }

        int xmx =
            Integer.parseInt(
                matcher.group(2)
            );

        return "g".equalsIgnoreCase(matcher.group(3))
            ? xmx * 1024
            : xmx;
    }

    /**
     * Picks the smallest ladder step above currentXmxMb. Example: 1024 gives 1600, and 1600 or
     * more gives null.
     */
    private String nextStartupJavaOpts(
        String baseJavaOpts,
        int currentXmxMb) {

        for (int candidateXmxMb : STARTUP_RECOVERY_XMX_MB) {

            if (candidateXmxMb > currentXmxMb) {

                return replaceXmxMegabytes(
                    baseJavaOpts.trim(),
                    candidateXmxMb
                );
            }
        }

        return null;
    }

    /**
     * Replaces the first recognised -Xmx in place, keeping the whitespace before it, or appends
     * one. Example with 400: '-Xms100m -Xmx200m' gives '-Xms100m -Xmx400m', and '-Xms100m' alone
     * gives the same result; with 1600, '-Xmx1g' gives '-Xmx1600m'.
     */
    private String replaceXmxMegabytes(
        String javaOpts,
        int xmxMb) {

        String normalized =
            javaOpts.trim();

        String replacement =
            XMX_OPT + xmxMb + "m";

        Matcher matcher =
            XMX_PATTERN.matcher(normalized);

        if (matcher.find()) {

            // quoteReplacement keeps the new option from being read as group references; group 1
            // is only whitespace or empty.
            return matcher.replaceFirst(
                matcher.group(1)
                    + Matcher.quoteReplacement(replacement)
            ).trim();
        }

        return normalized.isEmpty()
            ? replacement
            : normalized + " " + replacement;
    }

    /**
     * Asks the process to stop, waits up to 3 seconds, and forces termination on timeout or any
     * other wait failure; a null or already dead process is ignored.
     */
    private void terminateProcess(
        Process process) {

        if (process == null
            || !process.isAlive()) {

            return;
        }

        process.destroy();

        try {
            process.onExit().get(
                3,
                TimeUnit.SECONDS
            );
        } catch (Exception e) {
            process.destroyForcibly();
        }
    }

    /**
     * False for a missing or still-running process; the exit value is read only after exit.
     */
    private boolean isStartupOutOfMemory(
        Process process) {

        if (process == null || process.isAlive()) {
            return false;
        }

        try {
            // exit code the server uses for an OutOfMemoryError during startup
            return process.exitValue() == QMDBServerMain.EXIT_STARTUP_OUT_OF_MEMORY;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

}
