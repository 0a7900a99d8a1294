/* Stand-in for the host application's API (not the real host code): base of an internal database (pool, dialect, schema creation and update). */
package org.jkiss.dbeaver.model.sql.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPConnectionInformation;
import org.jkiss.dbeaver.model.connection.DBPDataSourceProviderRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.InternalDatabaseConfig;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaConfig;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaVersionManager;

/**
 * The subclass opens the pool ({@link #dataSource}) and picks the {@link #dialect}; this class hands out
 * connections wrapped in {@link InternalProxyConnection} and creates or updates the schemas of its configs.
 */
public abstract class InternalDB<T extends InternalDatabaseConfig> {

    private static final Log log = Log.getLog(InternalDB.class);

    private final String name;
    private final List<SQLSchemaConfig> schemaConfigs;

    protected final T databaseConfig;
    protected volatile DataSource dataSource;
    protected SQLDialect dialect;

    protected InternalDB(String name, T databaseConfig, List<SQLSchemaConfig> schemaConfigs) {
        this.name = name;
        this.databaseConfig = databaseConfig;
        this.schemaConfigs = List.copyOf(schemaConfigs);
    }

    public SQLDialect getDialect() {
        return dialect;
    }

    public Connection getDatabaseConnection() throws DBCException {
        DataSource pool = dataSource;
        if (pool == null) {
            throw new DBCException(name + " database is not connected");
        }
        try {
            return new InternalProxyConnection(pool.getConnection(), databaseConfig);
        } catch (SQLException e) {
            throw new DBCException("Can't open a connection to the " + name + " database: " + e.getMessage(), e);
        }
    }

    /** Like {@link #getDatabaseConnection()}, but null once the database was closed. */
    public Connection tryGetDatabaseConnection() throws DBCException {
        return dataSource == null ? null : getDatabaseConnection();
    }

    public void closeConnection() {
        DataSource pool = dataSource;
        dataSource = null;
        if (pool instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("Error closing the " + name + " connection pool", e);
            }
        }
    }

    /** JDBC connection properties: the config's user and password. */
    public Properties getProperties() {
        Properties properties = new Properties();
        if (databaseConfig.getUser() != null) {
            properties.setProperty("user", databaseConfig.getUser());
        }
        if (databaseConfig.getPassword() != null) {
            properties.setProperty("password", databaseConfig.getPassword());
        }
        return properties;
    }

    public DBPDriver getDatabaseDriver(DBPDataSourceProviderRegistry registry) throws DBException {
        String driverId = databaseConfig.getDriver();
        if (driverId == null || driverId.isBlank()) {
            throw new DBException("No driver is configured for the " + name + " database");
        }
        DBPDriver driver = registry.findDriver(driverId);
        if (driver == null) {
            throw new DBException("Driver '" + driverId + "' of the " + name + " database not found");
        }
        return driver;
    }

    /** Information about the connected database, read from a pooled connection's metadata. */
    public DBPConnectionInformation getMetaDataInfo() {
        try (Connection connection = tryGetDatabaseConnection()) {
            if (connection == null) {
                return null;
            }
            var metaData = connection.getMetaData();
            return new DBPConnectionInformation(
                metaData.getDatabaseProductName(),
                metaData.getDatabaseProductVersion(),
                metaData.getDriverName(),
                metaData.getDriverVersion());
        } catch (DBException | SQLException e) {
            log.debug("Can't read " + name + " database metadata: " + e.getMessage());
            return null;
        }
    }

    public void createSchemaIfNotExists(Connection connection) throws SQLException {
        String schema = databaseConfig.getSchema();
        if (schema == null || schema.isBlank()) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema.trim());
        }
    }

    public void initSchema(DBRProgressMonitor monitor, Connection connection) throws DBException, SQLException {
        initializeSchema(monitor, connection);
    }

    /** Sets up the schema on a new connection; subclasses extend it (and call {@link #updateSchema}). */
    protected void initializeSchema(DBRProgressMonitor monitor, Connection connection) throws DBException, SQLException {
        updateSchema(monitor, connection);
    }

    /**
     * For each schema config: creates the schema when its version manager knows no version, otherwise runs the
     * update scripts that exist for the versions above the stored one; records the new version, then runs the
     * config's initializer.
     */
    protected void updateSchema(DBRProgressMonitor monitor, Connection connection) throws DBException, SQLException {
        Connection con = connection instanceof InternalProxyConnection
            ? connection
            : new InternalProxyConnection(connection, databaseConfig);
        String schemaName = databaseConfig.getSchema();
        for (SQLSchemaConfig config : schemaConfigs) {
            SQLSchemaVersionManager versionManager = config.getVersionManager();
            int currentVersion = versionManager.getCurrentSchemaVersion(monitor, con, schemaName);
            int targetVersion = config.getSchemaVersionActual();
            if (currentVersion < 0) {
                log.debug("Create " + config.getSchemaId() + " schema of the " + name + " database");
                String script = readScript(config, config.getCreateScriptPath() + ".sql");
                if (script == null) {
                    throw new DBException("Schema create script '" + config.getCreateScriptPath() + ".sql' not found");
                }
                executeScript(con, script);
                versionManager.updateCurrentSchemaVersion(monitor, con, schemaName, targetVersion);
            } else if (currentVersion < targetVersion) {
                if (currentVersion < config.getSchemaVersionObsolete()) {
                    throw new DBException(config.getSchemaId() + " schema version " + currentVersion
                        + " is obsolete and can't be updated (oldest supported version is "
                        + config.getSchemaVersionObsolete() + ")");
                }
                log.debug("Update " + config.getSchemaId() + " schema from version " + currentVersion + " to " + targetVersion);
                for (int version = currentVersion + 1; version <= targetVersion; version++) {
                    String script = readScript(config, config.getUpdateScriptPrefix() + version + ".sql");
                    if (script != null) {
                        executeScript(con, script);
                    }
                }
                versionManager.updateCurrentSchemaVersion(monitor, con, schemaName, targetVersion);
            } else if (currentVersion > targetVersion) {
                log.warn(config.getSchemaId() + " schema version " + currentVersion
                    + " is newer than the supported version " + targetVersion);
            }
            if (config.getInitializer() != null) {
                config.getInitializer().initializeSchema(monitor, con);
            }
        }
    }

    private static String readScript(SQLSchemaConfig config, String resourcePath) throws DBException {
        ClassLoader classLoader = config.getClassLoader() != null ? config.getClassLoader() : InternalDB.class.getClassLoader();
        try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new DBException("Can't read schema script '" + resourcePath + "'", e);
        }
    }

    /** Runs the statements of a script: each ends with ';' at the end of a line; lines starting with '--' are skipped. */
    private static void executeScript(Connection connection, String script) throws SQLException {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                continue;
            }
            if (trimmed.endsWith(";")) {
                current.append(trimmed, 0, trimmed.length() - 1);
                statements.add(current.toString());
                current.setLength(0);
            } else {
                current.append(line).append('\n');
            }
        }
        if (!current.toString().isBlank()) {
            statements.add(current.toString());
        }
        try (Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
