/*
 * Runs the QMDB server process. It takes a file lock beside the database and exits if another
 * holder has it, reads or creates the database password, lets QMDBDatabaseMigrator choose or
 * migrate the database file, then opens its own embedded connection and an H2 TCP server on a free
 * loopback port and publishes the port in the meta file. The main thread then polls once a second
 * until a SHUTDOWN control call arrives or no client session has been open for the idle timeout.
 * Control calls arrive through QMDBControlBridge, which finds this instance in runningServer.
 */
package com.renritor.ee.qm.app;

import com.renritor.ee.qm.launcher.QMDBNewerDatabaseException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.h2.api.ErrorCode;
import org.h2.tools.Recover;
import org.h2.tools.RunScript;
import org.h2.tools.Server;

/**
 * The QMDB server process: serves the managed QM database over H2's TCP server on a loopback
 * port. Started by QMDBLauncher as
 * {@code QMDBServerMain <baseDbPath> --user <user> [--force-create] --idle-timeout <seconds>}.
 */
public final class QMDBServerMain {

    /**
     * Returned by run when start-up runs out of memory, distinct from the general error code 1 and
     * the newer-database code 3.
     */
    public static final int EXIT_STARTUP_OUT_OF_MEMORY = 73;
    /**
     * These file names are resolved beside the base database path, in the same folder as the
     * database files.
     */
    public static final String META_FILE = "qm-server.meta";
    public static final String LOCK_FILE = "qm-server.lock";
    public static final String CREDENTIALS_FILE = ".database-credentials.dat";

    private static final int EXIT_OK = 0;
    private static final int EXIT_ERROR = 1;
    private static final int EXIT_NEWER_DATABASE = 3;
    /**
     * Used when --idle-timeout is not given.
     */
    private static final long DEFAULT_IDLE_TIMEOUT_SECONDS = 60;

    /**
     * Set in start just before serving begins and read by QMDBControlBridge on H2's session
     * threads, hence volatile.
     */
    private static volatile QMDBServerMain runningServer;

    private final Path baseDbPath;
    private final String user;
    private final boolean forceCreate;
    private final long idleTimeoutSeconds;
    /**
     * True from an accepted REPAIR, COMPACT or CLEAN until its worker ends. While it is set, PING
     * and BACKUP answer MAINTENANCE_IN_PROGRESS and the idle timer keeps being reset.
     */
    private final AtomicBoolean maintenance = new AtomicBoolean();
    private final Object stopSignal = new Object();
    /**
     * Set by control threads or the maintenance worker and read by the main loop, hence volatile;
     * stopSignal is the monitor that wakes that loop early.
     */
    private volatile boolean stopRequested;
    private String password;
    /**
     * dbPath is the versioned path chosen by the migrator; tcpServer and ownConnection are
     * replaced by each maintenance run under this object's monitor.
     */
    private Path dbPath;
    private Server tcpServer;
    private Connection ownConnection;

    private QMDBServerMain(Path baseDbPath, String user, boolean forceCreate, long idleTimeoutSeconds) {
        this.baseDbPath = baseDbPath.toAbsolutePath().normalize();
        this.user = user;
        this.forceCreate = forceCreate;
        this.idleTimeoutSeconds = idleTimeoutSeconds;
    }

    /**
     * For /qm/qmdb this gives /qm/.database-credentials.dat, shared by every database version in
     * that folder.
     */
    public static Path getCredentialsFile(Path dbPath) {
        return dbPath.resolveSibling(CREDENTIALS_FILE);
    }

    static QMDBServerMain getRunningServer() {
        return runningServer;
    }

    /**
     * Argument errors print the usage text and exit with 1; otherwise the process exits with run's
     * code. The return after System.exit only satisfies definite assignment of server.
     */
    public static void main(String[] args) {
        QMDBServerMain server;
        try {
            server = parseArguments(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: QMDBServerMain <baseDbPath> --user <user> [--force-create] [--idle-timeout <seconds>]");
            System.exit(EXIT_ERROR);
            return;
        }
        System.exit(server.run());
    }

    /**
     * Options may come in any order around the one positional path, for example "/qm/qmdb
     * --idle-timeout 120 --user qm".
     */
    private static QMDBServerMain parseArguments(String[] args) {
        Path baseDbPath = null;
        String user = null;
        boolean forceCreate = false;
        long idleTimeout = DEFAULT_IDLE_TIMEOUT_SECONDS;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                // ++i consumes the option's value, so the loop continues after it.
                case "--user" -> user = argumentValue(args, ++i);
                case "--force-create" -> forceCreate = true;
                case "--idle-timeout" -> {
                    try {
                        idleTimeout = Long.parseLong(argumentValue(args, ++i));
                    } catch (NumberFormatException e) {
                        // By now i points at the value, so the message shows the bad number rather
                        // than the option name.
                        throw new IllegalArgumentException("Invalid idle timeout: " + args[i]);
                    }
                    if (idleTimeout <= 0) {
                        throw new IllegalArgumentException("Idle timeout must be > 0");
                    }
                }
                default -> {
                    // An unknown -- option or a second positional argument is rejected rather than
                    // ignored.
                    if (args[i].startsWith("--") || baseDbPath != null) {
                        throw new IllegalArgumentException("Unexpected argument: " + args[i]);
                    }
                    baseDbPath = Path.of(args[i]);
                }
            }
        }
        if (baseDbPath == null || user == null) {
            throw new IllegalArgumentException("Database path and user are required");
        }
        return new QMDBServerMain(baseDbPath, user, forceCreate, idleTimeout);
    }

    private static String argumentValue(String[] args, int index) {
        // Reached when an option is the last argument; args[index - 1] is that option.
        if (index >= args.length) {
            throw new IllegalArgumentException("Missing value for " + args[index - 1]);
        }
        return args[index];
    }

    private int run() {
        // The lock is held until run returns, because try-with-resources releases it there. A null
        // lock is allowed in the resource list and is simply not closed.
        try (FileChannel lockChannel = FileChannel.open(baseDbPath.resolveSibling(LOCK_FILE),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockChannel.tryLock()) {
            // tryLock returns null when another process holds the lock.
            if (lock == null) {
                log("another QMDB server holds " + baseDbPath.resolveSibling(LOCK_FILE));
                return EXIT_ERROR;
            }
            // Catching Throwable also catches OutOfMemoryError; every other failure is rethrown to
            // the handlers around it.
            try {
                if (!start()) {
                    return EXIT_NEWER_DATABASE;
                }
            } catch (Throwable e) {
                if (!isOutOfMemory(e)) {
                    throw e;
                }
                log("out of memory during start-up");
                return EXIT_STARTUP_OUT_OF_MEMORY;
            }
            // An idle or requested stop shuts the database down without compacting.
            serveUntilStopped();
            stopServing(false);
            log("stopped");
            return EXIT_OK;
        } catch (Exception e) {
            log("failed: " + e);
            e.printStackTrace();
            return EXIT_ERROR;
        }
    }

    /**
     * An OutOfMemoryError, also when H2 or the JDK report it wrapped: in the cause chain, or as
     * H2's out-of-memory error code.
     */
    public static boolean isOutOfMemory(Throwable error) {
        // Walks the whole cause chain, so an IOException caused by an OutOfMemoryError, or an
        // SQLException with H2's OUT_OF_MEMORY code, both count.
        for (Throwable e = error; e != null; e = e.getCause()) {
            if (e instanceof OutOfMemoryError || e instanceof SQLException sqlError && sqlError.getErrorCode() == ErrorCode.OUT_OF_MEMORY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the database is newer than every driver of the manifest.
     */
    private boolean start() throws IOException, SQLException {
        // maxMemory is in bytes, so 536870912 is logged as 512 MB.
        log("starting " + baseDbPath + " (max heap " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB)");
        // The password is read first because the migrator's connections and the embedded
        // connection all log in with it.
        password = readOrCreatePassword();
        QMDBDriverManifest manifest = QMDBDriverManifest.read(baseDbPath.resolveSibling(QMDBServerProtocol.DRIVER_MANIFEST_FILE));
        Properties connectionProperties = getConnectionProperties();
        QMDBDatabaseMigrator.Result result;
        try {
            // Every path, old or new driver, gets the same user and password.
            result = new QMDBDatabaseMigrator(baseDbPath, manifest, path -> connectionProperties,
                QMDBDatabaseMigrator.VersionSource.FILE_HEADER).migrateIfNeeded(forceCreate);
        } catch (QMDBNewerDatabaseException e) {
            log(e.getMessage());
            // Port 0 with state NEWER_DATABASE tells meta readers why no server is running;
            // returning false makes run exit with 3.
            writeMeta(0, "NEWER_DATABASE", baseDbPath);
            return false;
        }
        if (result.migrationPerformed()) {
            log("database migrated to " + result.dbPath());
        }
        dbPath = result.dbPath();
        // Published before startServing so the QMDB_CONTROL alias can reach this instance as soon
        // as clients connect.
        runningServer = this;
        startServing();
        return true;
    }

    private String readOrCreatePassword() throws IOException {
        Path file = getCredentialsFile(baseDbPath);
        // 24 random bytes are written as 48 hex characters to a temporary file and moved into
        // place, so the file is never seen half written.
        if (!Files.exists(file)) {
            byte[] secret = new byte[24];
            new SecureRandom().nextBytes(secret);
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            // A leftover temporary file is removed first, because createFile fails if the file
            // exists.
            Files.deleteIfExists(tmp);
            // On POSIX file systems the file is created owner-only before the secret is written
            // into it; elsewhere writeString creates it with default permissions.
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.createFile(tmp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
            Files.writeString(tmp, HexFormat.of().formatHex(secret));
            moveReplacing(tmp, file);
        }
        // trim drops any line ending, so a file holding the password followed by a newline still
        // matches.
        return Files.readString(file).trim();
    }

    private Properties getConnectionProperties() {
        Properties properties = new Properties();
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        return properties;
    }

    private void startServing() throws IOException, SQLException {
        // This connection stays open while serving; it keeps the database open, carries SHUTDOWN
        // at the end and counts sessions.
        ownConnection = DriverManager.getConnection("jdbc:h2:" + dbPath, getConnectionProperties());
        try (Statement statement = ownConnection.createStatement()) {
            // IF NOT EXISTS is needed because the alias is stored in the database and survives
            // restarts.
            statement.execute("CREATE ALIAS IF NOT EXISTS " + QMDBControlBridge.ALIAS_NAME + " FOR '"
                + QMDBControlBridge.class.getName() + ".control'");
        }
        int port;
        // Port 0 asks the system for a free loopback port; the socket is closed again so H2 can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // -ifExists lets remote clients open only databases that already exist, never create new
        // ones.
        tcpServer = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifExists").start();
        // The meta file is written only after the TCP server has started, so the published port is
        // already served.
        writeMeta(port, "RUNNING", dbPath);
        log("serving " + dbPath + " on port " + port);
    }

    /**
     * The TCP server stops first so no new client arrives; SHUTDOWN through the embedded
     * connection then closes the database for every session, and COMPACT also rewrites the file.
     */
    private void stopServing(boolean compact) {
        if (tcpServer != null) {
            tcpServer.stop();
            tcpServer = null;
        }
        if (ownConnection != null) {
            try (Statement statement = ownConnection.createStatement()) {
                statement.execute(compact ? "SHUTDOWN COMPACT" : "SHUTDOWN");
            } catch (SQLException e) {
                log("database shutdown failed: " + e.getMessage());
            }
            try {
                ownConnection.close();
            } catch (SQLException ignored) {
                // the database is closed already
            }
            ownConnection = null;
        }
    }

    /**
     * Waits until SHUTDOWN is requested or no client session was open for the idle timeout.
     */
    private void serveUntilStopped() throws InterruptedException {
        // nanoTime is used because it measures elapsed time independent of wall-clock changes.
        long lastActive = System.nanoTime();
        while (!stopRequested) {
            synchronized (stopSignal) {
                // Waits at most one second; notifyAll from SHUTDOWN or a finished maintenance
                // wakes the loop earlier.
                stopSignal.wait(1000);
            }
            if (maintenance.get() || countClientSessions() > 0) {
                lastActive = System.nanoTime();
            } else if (System.nanoTime() - lastActive > idleTimeoutSeconds * 1_000_000_000L) {
                log("idle for " + idleTimeoutSeconds + " seconds");
                return;
            }
        }
    }

    /**
     * Synchronized with runMaintenance, so the count never runs while the embedded connection is
     * being replaced.
     */
    private synchronized int countClientSessions() {
        if (ownConnection == null) {
            return 0;
        }
        try (Statement statement = ownConnection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            resultSet.next();
            // The embedded connection is one of the sessions, so 3 sessions mean 2 clients. A
            // failed query counts as 0, which lets the idle timer run.
            return resultSet.getInt(1) - 1;
        } catch (SQLException e) {
            return 0;
        }
    }

    String control(Connection connection, String command, String payload) throws SQLException {
        // A null command becomes "" and falls to the unknown-command error.
        switch (command == null ? "" : command) {
            case "PING":
                return maintenance.get() ? "MAINTENANCE_IN_PROGRESS" : "PONG";
            case "SHUTDOWN":
                // The flag is set before the notify, so the woken loop sees it and exits.
                stopRequested = true;
                synchronized (stopSignal) {
                    stopSignal.notifyAll();
                }
                return "SHUTDOWN_ACCEPTED";
            case "BACKUP":
                return backup(connection, payload);
            case "REPAIR":
            case "COMPACT":
            case "CLEAN":
                // compareAndSet admits one maintenance at a time; a second request gets
                // MAINTENANCE_IN_PROGRESS.
                if (!maintenance.compareAndSet(false, true)) {
                    return "MAINTENANCE_IN_PROGRESS";
                }
                try {
                    // State MAINTENANCE with port 0 tells meta readers not to connect. If the
                    // write fails, the flag is cleared again so later requests are not blocked.
                    writeMeta(0, "MAINTENANCE", dbPath);
                } catch (IOException e) {
                    maintenance.set(false);
                    throw new SQLException("Cannot start QMDB maintenance", e);
                }
                // The work runs on its own thread because this call executes inside the client's
                // H2 session, which stopServing will close.
                Thread worker = new Thread(() -> runMaintenance(command), "QMDB " + command);
                worker.start();
                return command + "_ACCEPTED";
            default:
                throw new SQLException("Unknown QMDB control command: " + command);
        }
    }

    /**
     * The backup runs in the caller's own session with H2's BACKUP TO, after any missing parent
     * folders are created. It is refused while maintenance holds the database.
     */
    private String backup(Connection connection, String target) throws SQLException {
        if (target == null || target.isBlank()) {
            throw new SQLException("QMDB backup needs a target file");
        }
        if (maintenance.get()) {
            return "MAINTENANCE_IN_PROGRESS";
        }
        try {
            Path parent = Path.of(target).toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
        } catch (IOException e) {
            throw new SQLException("Cannot create backup folder for " + target, e);
        }
        try (PreparedStatement statement = connection.prepareStatement("BACKUP TO ?")) {
            statement.setString(1, target);
            statement.execute();
        }
        return "BACKUP_ACCEPTED";
    }

    /**
     * Runs after the control call has answered: stops serving, does the work and serves again on a
     * new port.
     */
    private void runMaintenance(String command) {
        try {
            // Let the accepted answer reach the client before its session is dropped
            Thread.sleep(300);
            // Holding this object's monitor keeps countClientSessions away while the connection
            // and TCP server are swapped.
            synchronized (this) {
                stopServing("COMPACT".equals(command));
                log(command + " started");
                try {
                    if ("REPAIR".equals(command)) {
                        repair();
                    } else if ("CLEAN".equals(command)) {
                        clean();
                    }
                    log(command + " finished");
                } catch (IOException | SQLException e) {
                    log(command + " failed: " + e);
                }
                // Starts on a new port and writes the meta file again with state RUNNING.
                startServing();
            }
        } catch (Exception e) {
            log("cannot serve again after " + command + ": " + e);
            e.printStackTrace();
            // If serving cannot resume, the main loop is told to stop, so the process exits
            // instead of running without a server.
            stopRequested = true;
        } finally {
            // Always clears the flag and wakes the main loop, so its stop and idle checks run at
            // once.
            maintenance.set(false);
            synchronized (stopSignal) {
                stopSignal.notifyAll();
            }
        }
    }

    /**
     * Dumps what H2's Recover can read and imports it into a new database file. The old file is
     * restored when the import fails.
     */
    private void repair() throws IOException, SQLException {
        Path folder = dbPath.getParent();
        String name = dbPath.getFileName().toString();
        Path dbFile = folder.resolve(name + ".mv.db");
        Path script = folder.resolve(name + ".h2.sql");
        Path saved = folder.resolve(name + ".mv.db.repair");
        // H2's Recover writes <name>.h2.sql into the folder. The original file is then renamed to
        // .mv.db.repair, so RunScript builds a fresh file at dbPath from that script.
        Recover.execute(folder.toString(), name);
        moveReplacing(dbFile, saved);
        try {
            RunScript.execute("jdbc:h2:" + dbPath, user, password, script.toString(), null, false);
            Files.delete(saved);
        } catch (SQLException e) {
            // On a failed import the partial new file is removed and the saved original is put
            // back; the script is deleted in both outcomes.
            Files.deleteIfExists(dbFile);
            moveReplacing(saved, dbFile);
            throw e;
        } finally {
            Files.deleteIfExists(script);
        }
    }

    private void clean() throws IOException {
        String name = dbPath.getFileName().toString();
        // Removing the data and trace files lets the following startServing open a new, empty
        // database at the same path.
        Files.deleteIfExists(dbPath.resolveSibling(name + ".mv.db"));
        Files.deleteIfExists(dbPath.resolveSibling(name + ".trace.db"));
        // The image folder comes from the base path, not the versioned one, so it is shared by all
        // database versions.
        Path images = QMChatImageFiles.getDirectory(baseDbPath);
        if (Files.exists(images)) {
            try (Stream<Path> files = Files.walk(images)) {
                // Reverse order puts every file before the folder that holds it, with the root
                // folder deleted last.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Replaces the meta file whole, so a reader never sees a partly written one.
     */
    private void writeMeta(int port, String state, Path servedPath) throws IOException {
        // Holds pid, port, served path and state, plus the h2.allowedClasses system property when
        // the process was started with one.
        Properties meta = new Properties();
        meta.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
        meta.setProperty("port", String.valueOf(port));
        meta.setProperty("dbPath", servedPath.toString());
        meta.setProperty("state", state);
        String allowedClasses = System.getProperty("h2.allowedClasses");
        if (allowedClasses != null) {
            meta.setProperty("h2.allowedClasses", allowedClasses);
        }
        Path file = baseDbPath.resolveSibling(META_FILE);
        Path tmp = file.resolveSibling(META_FILE + ".tmp");
        // The properties go to a temporary file first, and moveReplacing then puts it in place.
        try (OutputStream out = Files.newOutputStream(tmp)) {
            meta.store(out, "QMDB server");
        }
        moveReplacing(tmp, file);
    }

    /**
     * An atomic replace is tried first; file systems that cannot do one get a plain replacing
     * move.
     */
    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void log(String message) {
        // Log lines go to standard error, prefixed with the process id.
        System.err.println("[QMDB server " + ProcessHandle.current().pid() + "] " + message);
    }
}
