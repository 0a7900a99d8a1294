/*
 * Manages an embedded H2 query-manager database kept in one directory: it backs the database up,
 * restores it from a backup or an SQL script, dumps it to SQL, deletes its .db files and migrates
 * it to the newer H2 format. H2 tool classes are loaded by name through driverClassLoader and
 * called reflectively. start() replaces dataSource and driverClassLoader by restarting the
 * database through the QMDBModel singleton, and backup and restore call it first. A qm_config.json
 * file in the same directory holds the database config; it is read into the existing config object
 * and written back after a backup copy is made, and both steps are skipped in distributed mode.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.runtime.AbstractJob;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.db.InternalProxyConnection;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;
import org.jkiss.dbeaver.registry.storage.H2Migrator;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.ContentUtils;
import org.jkiss.utils.BeanUtils;

public class EmbeddedDatabase {
    private static final Log log = Log.getLog(EmbeddedDatabase.class);

    /**
     * Passed to the H2 migrator as the old and new database names; after migration to the v2
     * driver, the config's database id becomes V2_DB_NAME.
     */
    private static final String V1_DB_NAME = "qmdb";
    private static final String V2_DB_NAME = "qmdb_v2";

    public static final String QM_CONFIG_JSON = "qm_config.json";

    private final QMDatabaseConfig databaseConfig;
    private final Path databasePath;

    /**
     * May be null until the database is started; start() replaces it, and backupDatabase checks it
     * after restarting.
     */
    private DataSource dataSource;
    private ClassLoader driverClassLoader;

    private boolean oldFormat = false;

    public EmbeddedDatabase(QMDatabaseConfig databaseConfig, Path databasePath, ClassLoader driverClassLoader, DataSource dataSource) {
        this.databaseConfig = databaseConfig;
        this.databasePath = databasePath;
        this.dataSource = dataSource;
        this.driverClassLoader = driverClassLoader;
    }

    public Path getDatabasePath() {
        return databasePath;
    }

    public boolean isOldFormat() {
        return oldFormat;
    }

    public void setOldFormat(boolean oldFormat) {
        this.oldFormat = oldFormat;
    }

    /**
     * Restarts the database first so the backup runs on a fresh data source, then uses H2's BACKUP
     * TO statement over a proxied connection.
     */
    public void backupDatabase(Path toFile) throws DBException {
        start();
        if (this.dataSource == null) {
            throw new DBException("H2 server not started");
        } else {
            try (Connection dbCon = getConnection(); Statement dbStat = dbCon.createStatement()) {
                // Single quotes in the path must be doubled inside the SQL string literal
                dbStat.execute("BACKUP TO '" + toFile.toAbsolutePath().toString().replace("'", "''") + "'");
            } catch (SQLException e) {
                throw new DBException("Error running backup", e);
            }
        }
    }

    /**
     * Each connection is wrapped with the config in InternalProxyConnection, and the caller must
     * close it, as the try-with-resources blocks here do.
     */
    private Connection getConnection() throws SQLException {
        return new InternalProxyConnection(dataSource.getConnection(), databaseConfig);
    }

    public void restoreDatabase(Path backupFile) throws DBException {
        start();
        try {
            // Runs H2 Restore.execute(zipFile, directory, dbName), with the backup unpacked into
            // databasePath under the configured database id; any Throwable, including a
            // class-loading failure, becomes a DBException.
            BeanUtils.invokeStaticMethod(driverClassLoader.loadClass("org.h2.tools.Restore"), "execute",
                new Class<?>[]{String.class, String.class, String.class},
                new Object[]{
                    backupFile.toAbsolutePath().toString(),
                    databasePath.toAbsolutePath().toString(),
                    databaseConfig.getDatabaseId()
                }
            );
        } catch (Throwable e) {
            throw new DBException("Error calling H2 restore", e);
        }
    }

    public Path dumpDatabaseToSQL() throws DBException {
        try {
            // H2 Recover writes the script next to the database files, so an id of "qmdb_v2"
            // yields databasePath/qmdb_v2.h2.sql, which is checked below.
            BeanUtils.invokeStaticMethod(driverClassLoader.loadClass("org.h2.tools.Recover"), "execute",
                new Class<?>[]{String.class, String.class},
                new Object[]{
                    databasePath.toAbsolutePath().toString(),
                    databaseConfig.getDatabaseId()
                }
            );
            Path sqlFile = databasePath.resolve(databaseConfig.getDatabaseId() + ".h2.sql");
            if (!Files.exists(sqlFile)) {
                // This DBException is thrown inside the try, so the catch below wraps it again as
                // "Error running recover" with this one as its cause.
                throw new DBException("Error dumping database - target file '" + sqlFile.toAbsolutePath()+"' doesn't exists");
            }
            return sqlFile;
        } catch (Throwable e) {
            throw new DBException("Error running recover", e);
        }
    }

    public void restoreFromSQL(Path backupFile) throws DBException {
        try (Connection dbCon = getConnection()) {
            // The JDBC URL is taken from a live connection so RunScript reaches the same database
            // the data source points at.
            String url = dbCon.getMetaData().getURL();
            Class<?> runScriptClass = driverClassLoader.loadClass("org.h2.tools.RunScript");
            // Calls H2 RunScript.execute(url, user, password, file, charset, continueOnError) with
            // an empty user and password, the platform default charset, and continueOnError set to
            // true.
            BeanUtils.invokeStaticMethod(
                runScriptClass,
                "execute",
                new Class<?>[]{String.class, String.class, String.class, String.class, Charset.class, boolean.class},
                new Object[]{
                    url,
                    "",
                    "",
                    backupFile.toAbsolutePath().toString(),
                    Charset.defaultCharset(),
                    true
                });
        } catch (Throwable e) {
            throw new DBException("Error restoring SQL dump", e);
        }
    }

    /**
     * Files.list only looks at the top level of databasePath, so nested directories are left
     * alone; for example, "qmdb_v2.mv.db" is deleted and "qm_config.json" is kept.
     */
    public void deleteDatabaseFiles() {
        try (Stream<Path> list = Files.list(databasePath)) {
            List<Path> files = list.toList();
            for (Path file : files) {
                if (file.getFileName().toString().endsWith(".db")) {
                    log.debug("Delete DB file " + file.getFileName());
                    try {
                        Files.delete(file);
                    } catch (IOException ex) {
                        // A failed delete is only logged, and the loop goes on with the remaining
                        // files.
                        log.debug("Delete failed", ex);
                    }
                }
            }
        } catch (IOException e) {
            log.debug("Error deleting database files", e);
        }
    }

    /**
     * Reports whether the singleton currently holds any embedded database, not whether it holds
     * this instance.
     */
    public boolean isRunning() {
        if (QMDBModel.getInstance().getEmbeddedDatabase() != null) {
            return true;
        }
        return false;
    }

    public void stop() {
        QMDBModel.getInstance().stopDatabase();
    }

    public void start() {
        // The database is restarted even when it is already running, and this object's data source
        // and class loader are then refreshed from the singleton.
        dataSource = QMDBModel.getInstance().restartDatabase();
        driverClassLoader = QMDBModel.getInstance().getDriverClassLoader();
    }

    void migrateDatabaseToNewVersion(
        DataSourceProviderRegistry dataSourceProviderRegistry,
        Properties finalConProperties) throws InterruptedException {
        // Non-H2 configurations need no migration.
        if (!H2Migrator.isH2Database(databaseConfig)) {
            return;
        }
        // The migration runs as a background job, while this thread blocks in join() until the job
        // finishes; an interrupt while waiting is thrown as InterruptedException.
        AbstractJob job = new AbstractJob("Migrate query manager database to the new version") {
            @Override
            protected IStatus run(DBRProgressMonitor monitor) {
                // Migrate database version if needed
                H2Migrator migrator = new H2Migrator(
                    monitor,
                    dataSourceProviderRegistry,
                    databaseConfig,
                    finalConProperties);
                migrator.migrateDatabaseIfNeeded(V1_DB_NAME, V2_DB_NAME);

                return Status.OK_STATUS;
            }
        };
        job.schedule();
        job.join();

        // Only the v2 embedded driver switches the database id to the migrated database name;
        // other H2 drivers keep their current id.
        if ("h2_embedded_v2".equals(databaseConfig.getDriver())) {
            databaseConfig.setDatabaseId(V2_DB_NAME);
        }
    }

    void loadQmDefaultConfiguration() {
        // Distributed mode does not use the local config file.
        if (DBWorkbench.isDistributed()) {
            return;
        }

        Path qmConfigFilePath = databasePath.resolve(QM_CONFIG_JSON);
        if (Files.exists(qmConfigFilePath)) {
            try {
                // A file that cannot be parsed is only logged, and the config keeps the values it
                // already had.
                readConfigurationFile(qmConfigFilePath);
            } catch (DBException e) {
                log.debug("Cannot read qm default config file", e);
            }
        }
    }

    private void readConfigurationFile(Path configFilePath) throws DBException {
        // Returning the existing config object makes Gson fill that object from the JSON instead
        // of making a new one, so the result of fromJson at the call below can be ignored.
        InstanceCreator<QMDatabaseConfig> dbConfigCreator = type -> databaseConfig;
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(
                        QMDatabaseConfig.class,
                        dbConfigCreator)
                .create();
        try (Reader reader = new InputStreamReader(
                new FileInputStream(configFilePath.toFile()),
                StandardCharsets.UTF_8)) {
            gson.fromJson(reader, QMDatabaseConfig.class);
        } catch (IOException | JsonParseException e) {
            throw new DBException("Error parsing qm default database configuration", e);
        }
    }

    void saveConfigurationFile() {
        if (DBWorkbench.isDistributed()) {
            return;
        }
        Path qmConfigFilePath = databasePath.resolve(QM_CONFIG_JSON);
        // createDirectory makes only the last path element, and on failure the method gives up
        // without writing the file.
        if (!Files.exists(databasePath)) {
            try {
                Files.createDirectory(databasePath);
            } catch (IOException e) {
                log.debug("Cannot create qm database path", e);
                return;
            }
        }
        if (Files.exists(qmConfigFilePath)) {
            // The previous file is backed up before it is overwritten, because the
            // FileOutputStream below truncates it.
            ContentUtils.makeFileBackup(qmConfigFilePath);
        }
        try (Writer out = new OutputStreamWriter(new FileOutputStream(qmConfigFilePath.toFile()), StandardCharsets.UTF_8)) {
            Gson gson = new GsonBuilder()
                    .setStrictness(Strictness.LENIENT)
                    .setPrettyPrinting()
                    .create();
            // The whole config is written as pretty-printed UTF-8 JSON, and write errors are only
            // logged at debug level.
            gson.toJson(databaseConfig, out);
        } catch (IOException e) {
            log.debug("Error writing qm default database configuration", e);
        }
    }

}
