/*
 * Tests the QM database migrator, and the plug-in's use of it, on H2 files written by real older
 * and newer H2 driver jars. createDatabase loads a given H2 version from the qmdb.drivers.dir
 * folder and builds the QM schema with QM_INFO version 40, one query and one filter row on it.
 * header reads the start of the .mv.db file, where the format marker is checked and patched. The
 * cases cover migrating 1.x and 2.1 files into a "_v"-suffixed copy for the configured driver, a
 * file newer than any driver that is reported or moved aside, and missing or already current
 * files.
 */
package com.renritor.ee.qm.app;

import com.renritor.ee.qm.QMTestSupport;
import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.db.model.QMDBUtils;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.renritor.ee.qm.launcher.QMDBDriverCatalog;
import com.renritor.ee.qm.launcher.QMDBDriverManifests;
import com.renritor.ee.qm.launcher.QMDBNewerDatabaseException;
import com.renritor.model.qm.QMService;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

public class QMDBDatabaseMigratorTest {

    private static final String QUERY = "SELECT * FROM orders";

    /**
     * Fresh temporary folder per test; each case builds its own subfolders under it.
     */
    @TempDir
    Path workspace;

    @AfterEach
    void tearDown() {
        // Also runs after a test that already stopped the host, which stopHost tolerates.
        QMTestSupport.stopHost();
    }

    private static Properties credentials() {
        Properties properties = new Properties();
        properties.setProperty("user", "qm");
        properties.setProperty("password", "qm-secret");
        return properties;
    }

    private static void createDatabase(Path base, String h2Version) throws Exception {
        createDatabase(base, h2Version, credentials());
    }

    /** A QM database written by the given H2 version, with a query filter row. */
    public static void createDatabase(Path base, String h2Version, Properties credentials) throws Exception {
        // Jar name comes from the version, e.g. "1.4.200" gives h2-1.4.200.jar in the
        // qmdb.drivers.dir folder.
        URL jar = Path.of(System.getProperty("qmdb.drivers.dir"), "h2-" + h2Version + ".jar").toUri().toURL();
        // Own class loader whose parent is the platform loader, so any H2 on the test classpath
        // cannot shadow the requested version.
        Driver driver = (Driver) new URLClassLoader(new URL[] {jar}, ClassLoader.getPlatformClassLoader())
            .loadClass("org.h2.Driver").getConstructor().newInstance();
        String schema;
        try (var in = QMDBDatabaseMigratorTest.class.getResourceAsStream("/ddl/qm_schema.sql")) {
            // The table prefix placeholder is replaced with nothing, giving bare names such as
            // QM_INFO.
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{table_prefix}", "");
        }
        try (Connection db = driver.connect("jdbc:h2:" + base, credentials); Statement statement = db.createStatement()) {
            // Splits on a semicolon followed by a line break, so semicolons inside a line stay in
            // their statement; blank pieces such as the tail after the last statement are skipped.
            for (String sql : schema.split(";\\s*\\R")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
            // Marks the schema as version 40, the starting point the migration reads.
            statement.execute("INSERT INTO QM_INFO (VERSION, UPDATE_TIME) VALUES (40, CURRENT_TIMESTAMP)");
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO QM_QUERY (QUERY_HASH, QUERY_TEXT) VALUES (?, ?)")) {
                // Hash stored next to the text with the same QMDBUtils function the service uses
                // for lookups.
                insert.setLong(1, QMDBUtils.getHashCode(QUERY));
                insert.setString(2, QUERY);
                insert.execute();
            }
            // Ties the filter to the only query row, so getQueryFilterHistory for QUERY should
            // return just "id > 5".
            statement.execute("INSERT INTO QM_QUERY_FILTER (QUERY_ID, FILTER_TEXT, USE_COUNT) SELECT QUERY_ID, 'id > 5', 1 FROM QM_QUERY");
        }
    }

    /** Both copies of the file header. */
    private static String header(Path dbPath) throws IOException {
        // The base path plus ".mv.db" is the file H2 writes; the file must hold at least 8192
        // bytes or the next line throws.
        byte[] bytes = Files.readAllBytes(Path.of(dbPath + ".mv.db"));
        // ISO_8859_1 maps each byte to one char, so a replace followed by a write back keeps every
        // byte at its position.
        return new String(bytes, 0, 8192, StandardCharsets.ISO_8859_1);
    }

    private static QMDBDatabaseMigrator migrator(Path base) throws Exception {
        // Knows every catalog driver, gives the same credentials for any path, and reads the
        // version from the file header.
        return new QMDBDatabaseMigrator(base, QMDBDriverManifests.build(QMDBDriverCatalog.allDriverIds()),
            path -> credentials(), QMDBDatabaseMigrator.VersionSource.FILE_HEADER);
    }

    @Test
    void olderFilesMigrateUpToTheConfiguredDriver() throws Exception {
        // Each row holds the H2 version that writes the file, the configured driver, the expected
        // old format and the expected new format; e.g. 1.4.200 with h2_embedded_v2 goes from
        // format 1 to 2.
        Object[][] cases = {{"1.4.200", "h2_embedded_v3", 1, 3}, {"2.1.214", "h2_embedded_v3", 2, 3}, {"1.4.200", "h2_embedded_v2", 1, 2}};
        for (Object[] c : cases) {
            // A folder per case keeps the migrated copies of different cases apart.
            Path base = workspace.resolve(c[0] + "-" + c[1] + "/qmdb");
            createDatabase(base, (String) c[0]);
            QMDatabaseConfig config = QMTestSupport.h2FileConfig(base, (String) c[1]);
            QMService service = QMTestSupport.startHost(workspace, config);
            String sessionId = QMTestSupport.openSession(service);
            // The copy sits at the base path plus "_v" and the target format, e.g. qmdb_v3.
            Path migrated = Path.of(base + "_v" + c[3]);
            // The configuration handed in was rewritten to the migrated copy, and the driver
            // stayed as configured.
            assertEquals("jdbc:h2:" + migrated, config.getUrl());
            assertEquals(c[1], config.getDriver());
            assertTrue(header(migrated).contains("format:" + c[3]), header(migrated));
            // The original file is left with its old format.
            assertTrue(header(base).contains("format:" + c[2]));
            // The filter row made it through the copy.
            assertEquals(List.of("id > 5"), service.getQueryFilterHistory(sessionId, QUERY).stream().map(QMQueryFilter::text).toList());
            // Stopped inside the loop because the next iteration starts a new host.
            QMTestSupport.stopHost();
        }
        // A v2 target must not also produce a v3 copy.
        assertFalse(Files.exists(workspace.resolve("1.4.200-h2_embedded_v2/qmdb_v3.mv.db")));
    }

    @Test
    void newerDatabaseIsReportedAndCanBeMovedAside() throws Exception {
        Path base = workspace.resolve("qm/qmdb");
        createDatabase(base, "2.3.232");
        Path file = Path.of(base + ".mv.db");
        // Patches both header copies to format 4; WRITE without TRUNCATE rewrites only the first
        // 8192 bytes and keeps the rest of the file.
        Files.writeString(file, header(base).replace("format:3", "format:4"), StandardCharsets.ISO_8859_1, java.nio.file.StandardOpenOption.WRITE);

        // Without permission to move the file aside, a newer file throws.
        assertThrows(QMDBNewerDatabaseException.class, () -> migrator(base).migrateIfNeeded(false));
        QMDatabaseConfig config = QMTestSupport.h2FileConfig(base, "h2_embedded_v3");
        QMTestSupport.startHost(workspace, config);
        // Touches the model, then checks that the configuration URL and driver were left exactly
        // as given.
        QMDBModel.getInstance();
        assertEquals("jdbc:h2:" + base.toAbsolutePath(), config.getUrl());
        assertEquals("h2_embedded_v3", config.getDriver());
        QMTestSupport.stopHost();

        // With permission, the file is renamed with an "unusable-" suffix and the result points at
        // a fresh _v3 path with no database yet.
        QMDBDatabaseMigrator.Result result = migrator(base).migrateIfNeeded(true);
        assertFalse(result.databaseExists());
        assertEquals(Path.of(base + "_v3"), result.dbPath());
        assertFalse(Files.exists(file));
        try (var files = Files.list(base.getParent())) {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("qmdb.mv.db.unusable-")));
        }
    }

    @Test
    void missingAndCurrentFiles() throws Exception {
        Path base = workspace.resolve("qm/qmdb");
        // No file at all gives no database and the default v3 driver.
        QMDBDatabaseMigrator.Result none = migrator(base).migrateIfNeeded(false);
        assertFalse(none.databaseExists());
        assertEquals("h2_embedded_v3", none.driverId());

        // The header decides: a current file under the base name is used as it is
        createDatabase(base, "2.3.232");
        QMDBDatabaseMigrator.Result current = migrator(base).migrateIfNeeded(false);
        assertTrue(current.databaseExists());
        assertFalse(current.migrationPerformed());
        // The current file keeps its base name and is not copied to a _v3 name.
        assertEquals(base, current.dbPath());
        assertEquals("h2_embedded_v3", current.driverId());
        assertFalse(Files.exists(Path.of(base + "_v3.mv.db")));
    }
}
