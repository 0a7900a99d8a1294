/*
 * Decides which H2 file of a QM database to open, and copies an older-format database into the
 * file of the newest driver. migrateIfNeeded scans the folder for the base file and its _v<k>
 * siblings, reads the format number from the header of the one with the highest tag, and compares
 * it with the manifest size. An equal number means the file is used as is, a larger one throws
 * QMDBNewerDatabaseException, and a smaller one migrates. Migration exports the old file to a SQL
 * script with the old driver and runs that script into the target with the newest driver, each
 * driver in its own class loader.
 */
package com.renritor.ee.qm.app;

import com.renritor.ee.qm.launcher.QMDBNewerDatabaseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the newest file of a QM H2 database and moves a database written by an older H2 driver
 * to the newest driver of the manifest. Driver k of the manifest (1-based, oldest first) opens
 * {@code <base>.mv.db} (k = 1) or {@code <base>_v<k>.mv.db}.
 */
public class QMDBDatabaseMigrator {

    /**
     * Where the version of a found file comes from; readVersion accepts only FILE_HEADER and
     * rejects any other value with an IOException.
     */
    public enum VersionSource {
        FILE_HEADER
    }

    /**
     * dbPath has no .mv.db suffix, so it can follow jdbc:h2: directly. databaseExists false tells
     * the caller to create a new database at dbPath. driverId is the manifest id of the driver
     * that matches version.
     */
    public record Result(boolean databaseExists, boolean migrationPerformed, int version, Path dbPath, String driverId) {
    }

    private static final String DB_FILE_SUFFIX = ".mv.db";
    /**
     * Finds the first "format:<digits>" in the header text; those digits are taken as the database
     * version.
     */
    private static final Pattern FORMAT_PATTERN = Pattern.compile("format:(\\d+)");
    private static final int HEADER_SIZE = 4096;

    private final Path baseDbPath;
    private final QMDBDriverManifest drivers;
    /**
     * Asked once per connection with the database path; connect passes the result to the driver.
     */
    private final Function<Path, Properties> connectionProperties;
    private final VersionSource source;

    public QMDBDatabaseMigrator(
        Path baseDbPath,
        QMDBDriverManifest drivers,
        Function<Path, Properties> connectionProperties,
        VersionSource source
    ) {
        // An absolute, normalized path always has a parent folder to scan and gives stable sibling
        // names.
        this.baseDbPath = baseDbPath.toAbsolutePath().normalize();
        this.drivers = drivers;
        this.connectionProperties = connectionProperties;
        this.source = source;
    }

    /**
     * For base /qm/qmdb, version 1 gives /qm/qmdb and version 3 gives /qm/qmdb_v3, both still
     * without the .mv.db suffix.
     */
    public static Path getDbPath(Path baseDbPath, int version) {
        return version == 1 ? baseDbPath : baseDbPath.resolveSibling(baseDbPath.getFileName() + "_v" + version);
    }

    /**
     * With forceCreate, a database that cannot be used is moved aside and the result tells that
     * no database exists, so the caller creates a new one.
     */
    public Result migrateIfNeeded(boolean forceCreate) throws IOException, SQLException {
        // The manifest is oldest first and 1-based, so its size is the newest version: with three
        // drivers the target is <base>_v3.
        int newest = drivers.drivers().size();
        Path target = getDbPath(baseDbPath, newest);
        Path existing = findNewestDatabase();
        if (existing == null) {
            return new Result(false, false, newest, target, driverId(newest));
        }
        // The version comes from the header, not from the file name's tag, and it decides both the
        // driver and whether to migrate.
        int version = readVersion(existing);
        try {
            if (version > newest) {
                throw new QMDBNewerDatabaseException();
            }
            if (version == newest) {
                return new Result(true, false, version, existing, driverId(version));
            }
            // An existing target file is never overwritten, for instance when the newest file
            // already has the target's name but its header shows an older format.
            if (Files.exists(dbFile(target))) {
                throw new IOException("Cannot migrate " + existing + ": " + dbFile(target) + " already exists");
            }
            migrate(existing, version, target, newest);
            return new Result(true, true, newest, target, driverId(newest));
        } catch (IOException | SQLException e) {
            if (!forceCreate) {
                throw e;
            }
            moveAside(existing);
            if (Files.exists(dbFile(target))) {
                moveAside(target);
            }
            return new Result(false, false, newest, target, driverId(newest));
        }
    }

    private String driverId(int version) {
        return drivers.drivers().get(version - 1).id();
    }

    private static Path dbFile(Path dbPath) {
        return dbPath.resolveSibling(dbPath.getFileName() + DB_FILE_SUFFIX);
    }

    /**
     * The existing file with the highest version tag, newer tags than the manifest knows included.
     */
    private Path findNewestDatabase() throws IOException {
        Path folder = baseDbPath.getParent();
        // A missing folder means no database yet, the same as a folder without matching files.
        if (folder == null || !Files.isDirectory(folder)) {
            return null;
        }
        // For base qmdb this matches qmdb.mv.db (version 1) and qmdb_v12.mv.db (version 12), but
        // not qmdb.trace.db or qmdb_vx.mv.db.
        Pattern namePattern = Pattern.compile(Pattern.quote(baseDbPath.getFileName().toString()) + "(?:_v(\\d+))?" + Pattern.quote(DB_FILE_SUFFIX));
        Path newestPath = null;
        int newestVersion = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
            for (Path file : files) {
                Matcher matcher = namePattern.matcher(file.getFileName().toString());
                if (matcher.matches()) {
                    int version = matcher.group(1) == null ? 1 : Integer.parseInt(matcher.group(1));
                    if (version > newestVersion) {
                        newestVersion = version;
                        // The path is rebuilt through getDbPath, so it carries no suffix, like
                        // every path this class hands around.
                        newestPath = getDbPath(baseDbPath, version);
                    }
                }
            }
        }
        return newestPath;
    }

    private int readVersion(Path dbPath) throws IOException {
        if (source != VersionSource.FILE_HEADER) {
            throw new IOException("Unsupported QMDB version source: " + source);
        }
        byte[] header;
        try (InputStream in = Files.newInputStream(dbFile(dbPath))) {
            header = in.readNBytes(HEADER_SIZE);
        }
        // ISO-8859-1 maps every byte to one character, so the binary parts of the header cannot
        // break decoding.
        Matcher matcher = FORMAT_PATTERN.matcher(new String(header, StandardCharsets.ISO_8859_1));
        // A header without a format tag in its first 4096 bytes counts as an unusable database,
        // which forceCreate handles by moving it aside.
        if (!matcher.find()) {
            throw new IOException("Cannot read the format of QMDB database " + dbFile(dbPath));
        }
        return Integer.parseInt(matcher.group(1));
    }

    private void migrate(Path source, int sourceVersion, Path target, int targetVersion) throws IOException, SQLException {
        // The script is created in the target's folder, with the target's name as prefix, and
        // deleted in the finally block whatever happens.
        Path script = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".sql");
        try {
            // IFEXISTS=TRUE keeps the old driver from creating an empty database if the source
            // file is gone.
            try (Connection connection = connect(sourceVersion, source, ";IFEXISTS=TRUE");
                 PreparedStatement statement = connection.prepareStatement("SCRIPT TO ?")) {
                statement.setString(1, script.toString());
                statement.execute();
            }
            try (Connection connection = connect(targetVersion, target, "");
                 PreparedStatement statement = connection.prepareStatement(
                     sourceVersion == 1 ? "RUNSCRIPT FROM ? FROM_1X" : "RUNSCRIPT FROM ?")) {
                statement.setString(1, script.toString());
                statement.execute();
            } catch (SQLException e) {
                // A half-imported target is deleted; otherwise the next findNewestDatabase would
                // pick it as the newest database.
                Files.deleteIfExists(dbFile(target));
                throw e;
            }
        } finally {
            Files.deleteIfExists(script);
        }
    }

    /**
     * Each driver runs in its own class loader over its jars.
     */
    private Connection connect(int version, Path dbPath, String options) throws IOException, SQLException {
        QMDBDriverManifest.DriverDescriptor descriptor = drivers.drivers().get(version - 1);
        List<URL> urls = new ArrayList<>();
        for (String jar : descriptor.jars()) {
            urls.add(Path.of(jar).toUri().toURL());
        }
        // With the platform class loader as parent, each driver sees only its own jars, so H2
        // versions of different generations can be loaded side by side.
        URLClassLoader loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        Driver driver;
        try {
            driver = (Driver) loader.loadClass(descriptor.driverClass()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot load QMDB driver " + descriptor.id(), e);
        }
        Connection connection = driver.connect("jdbc:h2:" + dbPath + options, connectionProperties.apply(dbPath));
        // Driver.connect returns null rather than throwing when the driver does not accept the
        // URL.
        if (connection == null) {
            throw new SQLException("QMDB driver " + descriptor.id() + " did not accept " + dbPath);
        }
        return connection;
    }

    private static void moveAside(Path dbPath) throws IOException {
        Path file = dbFile(dbPath);
        // The file is renamed with a millisecond suffix, for example
        // qmdb_v2.mv.db.unusable-<millis>, so earlier renamed copies are kept.
        Files.move(file, file.resolveSibling(file.getFileName() + ".unusable-" + System.currentTimeMillis()), StandardCopyOption.REPLACE_EXISTING);
    }
}
