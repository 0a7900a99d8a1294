/*
 * Runs the query manager database as a process-wide singleton. The constructor opens a pooled JDBC
 * connection, either by starting a managed H2 server through a launcher or by resolving and
 * migrating a local file-based H2 database. It then initializes the schema and records host,
 * deployment, product version, system user, workspace and a new run row. Shared state is the
 * inherited dataSource, the cached JDBC driver, the launcher and the maintenance controller.
 * managedServerUnavailableReason acts as a session switch: once set, connection requests fail fast
 * instead of connecting, while failed managed connections first go through a bounded
 * restart-and-rebuild recovery.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMConfigurationProviderEE;
import com.renritor.ee.qm.QMIncompatibleDatabaseException;
import com.renritor.ee.qm.QMNewerSchemaException;
import com.renritor.ee.qm.app.QMChatImageFiles;
import com.renritor.ee.qm.app.QMDBDatabaseMigrator;
import com.renritor.ee.qm.db.QMDBConstants;
import com.renritor.ee.qm.db.model.MaintenanceLock;
import com.renritor.ee.qm.db.model.QMDBMaintenanceController;
import com.renritor.ee.qm.db.model.QMDBQueryFilter;
import com.renritor.ee.qm.db.model.QMDBQueryRecord;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.renritor.ee.qm.internal.QMActivator;
import com.renritor.ee.qm.launcher.QMDBDriverCatalog;
import com.renritor.ee.qm.launcher.QMDBDriverManifests;
import com.renritor.ee.qm.launcher.QMDBInstanceInfo;
import com.renritor.ee.qm.launcher.QMDBLauncher;
import com.renritor.ee.qm.launcher.QMDBMaintenanceException;
import com.renritor.ee.qm.launcher.QMDBNewerDatabaseException;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.DriverConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDataSource;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPConnectionInformation;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.auth.SMSessionPrincipal;
import org.jkiss.dbeaver.model.connection.DBPDataSourceProviderRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverLoader;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.qm.QMUnavailableException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.meta.QMMProjectInfo;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.model.sql.db.InternalDB;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.FileMutex;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

/**
 * QMDB model
 */
public class QMDBModel extends InternalDB<QMDatabaseConfig> implements MaintenanceLock {
    
    private static final Log log = Log.getLog(QMDBModel.class);
    public static final String DATABASE_DEFAULT_DRIVER_CLASS = "org.h2.Driver";
    public static final String EMBEDDED_DATABASE_ID = "qmdb";

    /**
     * Stored as DOMAIN_NAME whenever a principal has no domain, so all domain-less users with the
     * same name resolve to one QM_USER row.
     */
    private static final String EMPTY_DOMAIN_NAME = "*";

    /**
     * Resolved by getLockPath inside the directory of the managed database file, so every client
     * of the same database contends on the same lock file.
     */
    public static final String QMDB_MAINT_LOCK_FILE = "qmdb.maint.lock";
    /**
     * Total tries in startServer; only maintenance failures are retried. With 2, a maintenance
     * failure on try 1 pauses 3 s and tries once more, and any failure on try 2 is rethrown.
     */
    private static final int START_SERVER_ATTEMPTS = 2;
    /**
     * Total tries in tryManagedServerRecover. With 2, try 1 just restarts through the launcher,
     * and try 2 first forces the server down and then restarts.
     */
    private static final int RECOVERY_ATTEMPTS = 2;
    /**
     * Matches a trailing "_v" plus digits at the end of a file name, e.g. "qmdb_v3" yields base
     * "qmdb", while "qmdb_v3x" does not match and stays as is.
     */
    private static final Pattern DB_VERSION_SUFFIX_PATTERN = Pattern.compile("_v\\d+$");

    /**
     * Set by getInstance or setInstance and cleared by shutdown; while set, getInstance returns it
     * without rebuilding.
     */
    private static QMDBModel instance;

    private String schemaName;

    /**
     * Row ids filled in by initializeSchema in dependency order. hostId keys the deployment and
     * workspace lookups, and deployId, productVersionId and workspaceId are all written into the
     * run row whose id becomes runId.
     */
    private Long deployId;
    private Long productVersionId;
    private Long workspaceId;
    private Long hostId;
    private Long runId;

    private DBPConnectionInformation dbConnectionInformation;
    /**
     * Cached JDBC driver and its class loader. They are reused by getOrCreateLauncher and
     * recoverManagedServerConnection, so a driver is resolved at most once unless these are
     * reassigned on a new connect.
     */
    private ClassLoader driverClassLoader;
    private Driver driver;
    private final QMDBCleanupJob cleanupJob;
    private final QMDBAIConversationTtlJob aiConversationTtlJob;
    /**
     * Created lazily by getOrCreateLauncher and dropped by stopServerIfRunning, so the next start
     * builds a fresh one.
     */
    private QMDBLauncher launcher;
    /**
     * Non-null only after a managed server connection has succeeded, which is what isManaged
     * reports.
     */
    private QMDBMaintenanceController<QMDatabaseConfig.H2DatabaseConfig> maintenanceController;
    /**
     * Null means the managed server may be used. It is set on an incompatible database, a newer
     * schema or exhausted recovery, and cleared by a successful start or by restartManagedServer.
     * Volatile because it is read outside the synchronized methods.
     */
    private volatile ManagedServerUnavailableReason managedServerUnavailableReason;
    /**
     * Once set by startServerWithNewerSchema it stays true, so every later
     * validateSchemaCompatibility call returns early.
     */
    private volatile boolean newerSchemaAccepted;

    @NotNull
    public synchronized static QMDBModel getInstance() {
        // Config comes from the application's configuration provider when it adapts to one;
        // otherwise a managed config under the workspace metadata folder is used. The constructor
        // connects and initializes the schema, so the first call can block on server startup.
        if (instance == null) {
            DBPPlatform platform = DBWorkbench.getPlatform();
            QMConfigurationProviderEE qmConfigurationProvider = DBUtils.getAdapter(QMConfigurationProviderEE.class, platform.getApplication());
            QMDatabaseConfig qmConfig;
            if (qmConfigurationProvider != null) {
                qmConfig = qmConfigurationProvider.getQmDatabaseConfig();
            } else {
                qmConfig = QMDatabaseConfig.getManagedDatabaseConfig(DBWorkbench.getPlatform().getWorkspace().getMetadataFolder());
            }
            instance = new QMDBModel(qmConfig);
            // Jobs are only scheduled while the platform is running, so a model created during
            // shutdown never starts background cleanup.
            if (!platform.isShuttingDown()) {
                // Delay startup job for 2 minutes
                instance.cleanupJob.schedule(Duration.ofMinutes(2));
                instance.aiConversationTtlJob.schedule(Duration.ofMinutes(2));
            }
        }
        return instance;
    }

    public static synchronized void setInstance(QMDBModel model) throws DBException {
        // Only one instance may be installed; unlike getInstance, the jobs are scheduled without
        // checking platform shutdown.
        if (instance != null) {
            throw new DBException("QM instance already initialized");
        }
        instance = model;
        instance.cleanupJob.schedule(Duration.ofMinutes(2));
        instance.aiConversationTtlJob.schedule(Duration.ofMinutes(2));
    }

    /**
     * The launcher's shutdown is called before shutdownModel, and the static reference is then
     * cleared so the next getInstance builds a new model.
     */
    public static void shutdown() {
        if (instance != null) {
            if (instance.launcher != null) {
                instance.launcher.shutdown();
            }
            instance.shutdownModel();
            instance = null;
        }
    }

    public QMDBModel(QMDatabaseConfig databaseConfig) {
        super("Query Manager", databaseConfig, List.of(QMDBConstants.SCHEMA_CREATE_CONFIG));

        // openConnection logs and swallows start and connect failures, so construction itself does
        // not fail on an unreachable database; isInitialized then reports false.
        openConnection();
        // Skip schema initialization if the managed server could not be made available
        if (!databaseConfig.isManagedServer() || managedServerUnavailableReason == null) {
            initSchema(new LoggingProgressMonitor());
        }
        // Jobs are created only after connecting; scheduling them is left to getInstance or
        // setInstance.
        this.cleanupJob = new QMDBCleanupJob(DBWorkbench.getPlatform(), this);
        this.aiConversationTtlJob = new QMDBAIConversationTtlJob(DBWorkbench.getPlatform(), this);
    }

    /**
     * True once a pool exists. It is false after a failed open and when exclusive mode skipped the
     * open in the constructor.
     */
    public boolean isInitialized() {
        return this.dataSource != null;
    }

    @Nullable
    Long getRunId() {
        return runId;
    }

    @Nullable
    Long getWorkspaceId() {
        return workspaceId;
    }

    /**
     * Lazily completes startup for callers needing run and workspace ids. A disabled managed
     * server throws at once. A model that never opened (e.g. exclusive mode) opens with the
     * exclusive check bypassed and then initializes. A connected model without a workspaceId
     * re-runs schema initialization.
     */
    synchronized void initializeTaskRunStorage(DBRProgressMonitor monitor) throws DBException {
        if (managedServerUnavailableReason != null) {
            throw getManagedServerUnavailableException();
        } else if (!isInitialized()) {
            openConnection(true);
            initializeSchemaWithMonitor(monitor);
        } else if (workspaceId == null) {
            initializeSchemaWithMonitor(monitor);
        }
    }

    public QMDBMaintenanceController<?> getMaintenanceController() {
        return maintenanceController;
    }

    /**
     * Reflects only whether a managed server connection has succeeded, not whether the config asks
     * for one.
     */
    public boolean isManaged() {
        return maintenanceController != null;
    }

    @Override
    public void runWithLock(@NotNull MaintenanceRunnable action) throws DBException {
        try (FileMutex ignored = FileMutex.tryLock(getLockPath(), Duration.ofSeconds(5))) {
            action.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Maintenance lock failure - interrupted", e);
        } catch (Exception e) {
            throw new DBException("Maintenance lock failure", e);
        }
    }

    @Nullable
    private Path getLockPath() throws DBException {
        if (!databaseConfig.isManagedServer()) {
            return null;
        }
        // Maintenance lock file lives in the directory of the database file
        Path dir = ((QMDatabaseConfig.H2DatabaseConfig) databaseConfig).getDbFile().getParent();
        try {
            Files.createDirectories(dir);
            return dir.resolve(QMDB_MAINT_LOCK_FILE);
        } catch (IOException e) {
            throw new DBException("Cannot create QMDB maintenance directory: " + dir + ". Check filesystem permissions.", e);
        }
    }


    /**
     * Only failures caused by QMDBMaintenanceException are retried. Any other failure, or a
     * maintenance failure on the final try, propagates unchanged.
     */
    private void startServer(DBRProgressMonitor monitor, QMDatabaseConfig.H2DatabaseConfig cfg) throws DBException {
        // Retry the start while the server reports maintenance
        for (int attempt = 1; attempt <= START_SERVER_ATTEMPTS; attempt++) {
            try {
                startServerUnsafe(monitor, cfg);
                return; // success
            } catch (DBException e) {
                if (CommonUtils.getCauseOfType(e, QMDBMaintenanceException.class) == null || attempt == START_SERVER_ATTEMPTS) {
                    throw e; // not a maintenance window, or last attempt — rethrow
                }
                log.warn("[QMDB] maintenance assumed, retrying start (" + attempt + "/" + START_SERVER_ATTEMPTS + ")");
                RuntimeUtils.pause(3000);
            }
        }
    }

    private void startServerUnsafe(DBRProgressMonitor monitor, QMDatabaseConfig.H2DatabaseConfig cfg) throws DBException {
        // A successful start clears any earlier unavailable reason. An IOException caused by a
        // newer database marks the session incompatible, so later connection requests fail fast
        // with QMIncompatibleDatabaseException.
        try {
            // Create a launcher and start the H2 server
            getOrCreateLauncher(monitor, cfg).start(monitor);
            managedServerUnavailableReason = null;
        } catch (IOException e) {
            if (CommonUtils.getCauseOfType(e, QMDBNewerDatabaseException.class) != null) {
                managedServerUnavailableReason = ManagedServerUnavailableReason.INCOMPATIBLE_DATABASE;
                throw new QMIncompatibleDatabaseException(e);
            }
            throw new DBException("Failed to start QMDB H2 server", e);
        }
    }

    private synchronized void openConnection() {
        openConnection(false);
    }

    /**
     * Idempotent: an existing pool returns at once. allowExclusive lets initializeTaskRunStorage
     * open a database that the constructor skipped in exclusive mode.
     */
    private synchronized void openConnection(boolean allowExclusive) {
        if (dataSource != null) {
            return; // already initialized
        }
        if (!allowExclusive && DBWorkbench.getPlatform().getApplication().isExclusiveMode()) {
            return; // do not initialize in exclusive mode
        }

        log.debug("Initialize QMDB...");

        // A missing schema falls back to the preference value before the schema is created and any
        // lookups use it.
        if (databaseConfig.getSchema() == null) {
            // The schema must be fixed before connecting, because schema creation and all lookups
            // read it from the config.
            databaseConfig.setSchema(QMActivator.getDefault().getPreferences().getString(QMDBConstants.PREF_DATABASE_SCHEMA));
        }
        // An empty configured schema keeps the previous schemaName instead of overwriting it with
        // an empty value.
        this.schemaName = CommonUtils.isNotEmpty(databaseConfig.getSchema()) ? databaseConfig.getSchema() : schemaName;

        DataSourceProviderRegistry dataSourceProviderRegistry = DataSourceProviderRegistry.getInstance();

        try {
            LoggingProgressMonitor monitor = new LoggingProgressMonitor(log);

            if (databaseConfig.isManagedServer()) {
                // Managed server: start H2 server process.
                startServer(monitor, (QMDatabaseConfig.H2DatabaseConfig) databaseConfig);
            } else {
                resolveLocalH2Database();
            }
            // The controller is built only after connecting, because it captures the freshly
            // created dataSource.
            connectToDatabase(dataSourceProviderRegistry);
            if (databaseConfig.isManagedServer()) {
                buildMaintenanceController((QMDatabaseConfig.H2DatabaseConfig) databaseConfig);
            }
        } catch (Exception e) {
            // Failure leaves dataSource null, which isInitialized and the later lazy paths use to
            // detect that opening must be retried.
            log.error("Can't start QM database", e);
            return;
        }
        log.debug("QMDB connected");
    }

    private String callQmdbControl(String command, String payload) throws SQLException, DBCException {
        // Runs the QMDB_CONTROL procedure through the recovering getDatabaseConnection and returns
        // the first column of the first row; an empty result is an SQLException.
        try (Connection dbCon = getDatabaseConnection();
             PreparedStatement ps = dbCon.prepareStatement("CALL QMDB_CONTROL(?, ?)")) {
            ps.setString(1, command);
            ps.setString(2, payload);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("QMDB_CONTROL returned no rows");
                }
                return rs.getString(1);
            }
        }
    }

    private synchronized void connectToDatabase(DBPDataSourceProviderRegistry dataSourceProviderRegistry) throws DBException {
        DBRProgressMonitor monitor = new LoggingProgressMonitor(log);

        DBPDriver driver = getDatabaseDriver(dataSourceProviderRegistry);
        // The local variable shadows the driver field; the copy holds its own driver instance,
        // keeping the registry's driver untouched.
        driver = driver.createOriginalCopy(); // Make a copy which will hold driver instance

        dialect = driver.getScriptDialect().createInstance();

        // Obtain driver instance directly
        Driver driverInstance = getDriverInstance(monitor, driver);

        this.driver = driverInstance;
        this.driverClassLoader = driverInstance.getClass().getClassLoader();

        String databaseUrl = getEffectiveDatabaseUrl();
        // A password is required only for a non-embedded driver with a URL that is not a local H2
        // file. A URL whose part after the H2 prefix starts with "tcp:" needs one, while a plain
        // file path does not.
        if (!driver.isEmbedded() && !isLocalFileBasedH2Url(databaseUrl)) {
            if (CommonUtils.isEmpty(databaseConfig.getPassword())) {
                throw new DBException("Password must be specified for non-embedded qm database");
            }
        }

        try {
            // Directories for a local file database are created before the pool, so H2 can create
            // the file on the first connection.
            ensureFileBasedH2Directories();
            // Init connection pool
            this.dataSource = initConnectionPool(driverInstance, driver.getFullName());

            // The first real connection is taken here, so pool and schema-creation failures
            // surface inside this try and reach the recovery path.
            try (Connection connection = getDatabaseConnection()) {
                createSchemaIfNotExists(connection);
            }
        } catch (Exception e) {
            log.debug("Error opening QMDB database", e);

            if (databaseConfig.isManagedServer()) {
                // An unavailable cause, such as a newer schema, is final: no recovery is tried.
                // Other managed failures go through tryManagedServerRecover, which signals success
                // by leaving a new dataSource in place.
                QMUnavailableException unavailableException = CommonUtils.getCauseOfType(e, QMUnavailableException.class);
                if (unavailableException != null) {
                    this.dataSource = null;
                    throw new DBException(unavailableException.getMessage(), e);
                }
                tryManagedServerRecover(driver, driverInstance);
                if (this.dataSource != null) {
                    return;
                }
            }

            this.dataSource = null;

            throw new DBException("Failed to open QMDB database", e);
        }
    }

    @Override
    public synchronized Connection getDatabaseConnection() throws DBCException {
        if (databaseConfig.isManagedServer() && managedServerUnavailableReason != null) {
            QMUnavailableException unavailableException = getManagedServerUnavailableException();
            throw new DBCException(unavailableException.getMessage(), unavailableException);
        }
        try {
            return super.getDatabaseConnection();
        } catch (DBCException openError) {
            if (!databaseConfig.isManagedServer()) {
                throw openError;
            }
            try {
                recoverManagedServerConnection();
                return super.getDatabaseConnection();
            } catch (DBException recoverError) {
                throw new DBCException("Failed to recover managed QMDB connection", recoverError);
            }
        }
    }

    private void recoverManagedServerConnection() throws DBException {
        // The cached driver may be missing if startup failed before connecting, so create it here
        if (databaseConfig.isManagedServer() && managedServerUnavailableReason != null) {
            throw getManagedServerUnavailableException();
        }
        DBPDriver dbpDriver = getDatabaseDriver(DataSourceProviderRegistry.getInstance());
        dbpDriver = dbpDriver.createOriginalCopy();
        // The registry driver copy is always rebuilt for its dialect and name, but the JDBC
        // instance is resolved only when none was cached.
        Driver jdbcDriver = this.driver;
        if (jdbcDriver == null) {
            jdbcDriver = getDriverInstance(new LoggingProgressMonitor(log), dbpDriver);
            this.driver = jdbcDriver;
            this.driverClassLoader = jdbcDriver.getClass().getClassLoader();
        }
        tryManagedServerRecover(dbpDriver, jdbcDriver);
    }

    /**
     * Maps the reason to the exception callers see. RECOVERY_DISABLED, and any other value, yields
     * the generic unavailable message.
     */
    private QMUnavailableException getManagedServerUnavailableException() {
        if (managedServerUnavailableReason == ManagedServerUnavailableReason.INCOMPATIBLE_DATABASE) {
            return new QMIncompatibleDatabaseException();
        }
        if (managedServerUnavailableReason == ManagedServerUnavailableReason.NEWER_SCHEMA) {
            return new QMNewerSchemaException();
        }
        return new QMUnavailableException("Query Manager was disabled for this session because the managed QMDB service could not be started");
    }

    /**
     * When the driver loader reports missing external dependencies, the H2 class is instantiated
     * reflectively through this class's loader instead of downloading libraries. Any failure there
     * becomes a DBException.
     */
    public static Driver getDriverInstance(DBRProgressMonitor monitor, DBPDriver driver) throws DBException {
        Driver driverInstance;
        DBPDriverLoader driverLoader = driver.getDefaultDriverLoader();
        if (driverLoader.needsExternalDependencies()) {
            log.debug("JDBC  dependencies are missing for driver " + driver.getFullName() + ". Fallback to default H2 driver.");
            try {
                driverInstance = (Driver) Class.forName(QMDBModel.DATABASE_DEFAULT_DRIVER_CLASS).getConstructor().newInstance();
            } catch (Throwable e) {
                throw new DBException("Can't load QMDB database driver", e);
            }
        } else {
            driverInstance = driverLoader.getDriverInstance(monitor);
        }
        return driverInstance;
    }

    /**
     * Builds a DBCP pool over the effective URL, so a managed server's current path and port are
     * used. The factory and pool refer to each other, so setPool must follow pool creation or
     * pooled connections cannot be returned. Idle limits, maximum size and the validation query
     * come from the config.
     */
    protected DataSource initConnectionPool(Driver driverInstance, String fullName) {
        String dbURL = getEffectiveDatabaseUrl();
        log.debug("\tInitiate connection pool with management database (" + fullName + "; " + dbURL + ")");

        DriverConnectionFactory conFactory = new DriverConnectionFactory(driverInstance, dbURL, getProperties());
        PoolableConnectionFactory pcf = new PoolableConnectionFactory(conFactory, null);
        pcf.setValidationQuery(databaseConfig.getPool().getValidationQuery());

        GenericObjectPoolConfig<PoolableConnection> config = new GenericObjectPoolConfig<>();
        config.setMinIdle(databaseConfig.getPool().getMinIdleConnections());
        config.setMaxIdle(databaseConfig.getPool().getMaxIdleConnections());
        config.setMaxTotal(databaseConfig.getPool().getMaxConnections());
        GenericObjectPool<PoolableConnection> connectionPool = new GenericObjectPool<>(pcf, config);
        pcf.setPool(connectionPool);

        return new PoolingDataSource(connectionPool);
    }

    /**
     * Each try restarts the server, rebuilds dialect and pool, and proves the pool with a real
     * connection. Example with 2 tries: try 1 restarts and fails, sleeps 1.5 s; try 2 force-stops,
     * restarts and succeeds, so the model stays usable.
     */
    private void tryManagedServerRecover(DBPDriver driver, Driver driverInstance) {
        log.warn("QMDB managed server connection failed. Starting recovery...");

        Exception lastError = null;
        for (int attempt = 1; attempt <= RECOVERY_ATTEMPTS; attempt++) {
            try {
                if (attempt == RECOVERY_ATTEMPTS && launcher != null) {
                    // Force kill only on last recovery attempt
                    log.warn("[QMDB] last recovery attempt, forcing server shutdown");
                    launcher.shutdownServer();
                }
                startServer(new LoggingProgressMonitor(log), (QMDatabaseConfig.H2DatabaseConfig) databaseConfig);

                // The dialect too, for a model whose first connect failed before it was set
                dialect = driver.getScriptDialect().createInstance();
                // Init connection pool, closing the one that failed
                closeConnection();
                this.dataSource = initConnectionPool(driverInstance, driver.getFullName());
                // Check DB schema
                try (Connection conn = super.getDatabaseConnection()) {
                    createSchemaIfNotExists(conn);
                    buildMaintenanceController((QMDatabaseConfig.H2DatabaseConfig) databaseConfig);
                    log.warn("[QMDB] recovery successful");
                    return;
                }
            } catch (Exception ex) {
                lastError = ex;
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Reached after all tries fail or after an interrupt. The reason makes every later
        // getDatabaseConnection throw at once for the rest of the session unless
        // restartManagedServer clears it.
        managedServerUnavailableReason = ManagedServerUnavailableReason.RECOVERY_DISABLED;
        log.error("QMDB disabled after " + RECOVERY_ATTEMPTS + " failed recovery attempts", lastError);
        closeConnection();
    }

    public void shutdownModel() {
        try {
            // Closing the run needs a live database, so it is skipped when the managed server is
            // disabled. Unavailability found during the update is logged at debug level, and any
            // other failure as a warning.
            if (!isManagedServerUnavailable()) {
                endCurrentRun();
            }
        } catch (Exception e) {
            if (CommonUtils.getCauseOfType(e, QMUnavailableException.class) != null) {
                log.debug("Skipping QMDB shutdown finalization because query manager is unavailable");
            } else {
                log.warn(e);
            }
        }
        // The pool is closed and jobs cancelled even when ending the run failed.
        if (isInitialized()) {
            log.debug("Closing QMDB connection.");
            closeConnection();
            log.debug("QMDB stopped.");
        }
        if (cleanupJob != null) {
            cleanupJob.cancel();
        }
        if (aiConversationTtlJob != null) {
            aiConversationTtlJob.cancel();
        }
    }

    /**
     * Entry point that lets callers permit schema creation on a managed server another client
     * owns; the inherited override always passes false.
     */
    void initializeSchema(boolean allowSchemaCreation) throws DBException, SQLException {
        try (Connection dbCon = getDatabaseConnection()) {
            DBRProgressMonitor monitor = new LoggingProgressMonitor();
            initializeSchema(monitor, dbCon, allowSchemaCreation);
        }
    }

    @Override
    protected void initializeSchema(DBRProgressMonitor monitor, Connection dbCon)
        throws DBException, SQLException {
        initializeSchema(monitor, dbCon, false);
    }

    /**
     * Order matters. Compatibility is checked before any schema update. The host row comes first
     * because deployment and workspace are keyed by hostId, and the run row needs deployment,
     * version, workspace and user ids. A null connection only logs, leaving the ids unset.
     */
    private void initializeSchema(DBRProgressMonitor monitor, Connection dbCon, boolean allowSchemaCreation)
        throws DBException, SQLException {
        if (dbCon == null) {
            log.error("No QMDB connection");
            return;
        }
        validateSchemaCompatibility(monitor, dbCon, allowSchemaCreation);

        updateSchema(monitor, dbCon);
        checkVersionConsistency();

        log.debug("\tCheck QMDB deployment");
        checkDBeaverHost();
        checkDBeaverDeployment();
        checkDBeaverVersion();
        long systemUserId = checkDBeaverSystemUser(monitor);
        workspaceId = checkDBeaverPlatformWorkspace();
        runId = createDBeaverRun(workspaceId, systemUserId);
    }

    private QMDBLauncher getOrCreateLauncher(DBRProgressMonitor monitor, QMDatabaseConfig.H2DatabaseConfig config)
        throws DBException {
        // The launcher is built once with the JDBC driver. If no driver is cached yet, as on the
        // first managed start, it is resolved here and cached for connectToDatabase.
        if (launcher == null) {
            if (driver == null) {
                DBPDriver dbpDriver = getDatabaseDriver(DataSourceProviderRegistry.getInstance()).createOriginalCopy();
                driver = getDriverInstance(monitor, dbpDriver);
                driverClassLoader = driver.getClass().getClassLoader();
            }
            launcher = new QMDBLauncher(driver, config);
        }
        return launcher;
    }

    private void validateSchemaCompatibility(DBRProgressMonitor monitor, Connection dbCon, boolean allowSchemaCreation) throws DBException, SQLException {
        // Skipped for non-managed databases and after a newer schema was accepted. Otherwise a
        // schema newer than this client knows disables the session with NEWER_SCHEMA.
        if (!databaseConfig.isManagedServer() || newerSchemaAccepted) {
            return;
        }
        QMSchemaVersionManager schemaVersionManager = new QMSchemaVersionManager();
        int currentSchemaVersion = schemaVersionManager.getCurrentSchemaVersion(monitor, dbCon, databaseConfig.getSchema());
        int latestSchemaVersion = schemaVersionManager.getLatestSchemaVersion();
        if (currentSchemaVersion > latestSchemaVersion) {
            managedServerUnavailableReason = ManagedServerUnavailableReason.NEWER_SCHEMA;
            throw new QMNewerSchemaException();
        }
        // An older schema on a server this client does not own cannot be upgraded here. The one
        // exception is when creation is allowed, the version is negative and the schema holds no
        // tables. E.g. current 5, latest 7 on a foreign server throws; current -1 with an empty
        // schema and creation allowed passes.
        if (launcher != null
                && !launcher.isServerOwner()
                && currentSchemaVersion < latestSchemaVersion
                && (!allowSchemaCreation || currentSchemaVersion >= 0 || !isSchemaEmpty(dbCon))) {
            throw new QMUnavailableException("QMDB schema version does not match this client version for a managed server started by another client");
        }
    }

    private boolean isSchemaEmpty(Connection dbCon) throws SQLException {
        // Uses the configured schema, else the connection's current one. An unknown schema counts
        // as non-empty so creation is not allowed. All tables in the catalog are scanned, and any
        // one in the target schema, matched case-insensitively, makes it non-empty.
        String targetSchema = databaseConfig.getSchema();
        if (CommonUtils.isEmpty(targetSchema)) {
            targetSchema = dbCon.getSchema();
        }
        if (CommonUtils.isEmpty(targetSchema)) {
            return false;
        }
        try (var tables = dbCon.getMetaData().getTables(dbCon.getCatalog(), null, null, null)) {
            while (tables.next()) {
                if (targetSchema.equalsIgnoreCase(tables.getString("TABLE_SCHEM"))) {
                    return false;
                }
            }
        }
        return true;
    }

    private long checkDBeaverSystemUser(DBRProgressMonitor monitor) throws DBException, SQLException {
        // The system user is the principal of the workspace session, looked up or created through
        // findOrCreateUser.
        SMSessionPrincipal globalPrincipal = QMUtils.getWorkspaceSession(monitor).getSessionPrincipal();

        return findOrCreateUser(globalPrincipal);
    }

    private long checkDBeaverPlatformWorkspace() throws SQLException, DBException {
        // The workspace is identified by the instance location URL as a string together with
        // hostId.
        String workspacePath = Platform.getInstanceLocation().getURL().toString();

        return findOrCreateQMDBeaverWorkspace(workspacePath);
    }

    private void checkVersionConsistency() {

    }

    private void checkDBeaverDeployment() throws DBException, SQLException {
        // The install path is truncated to 1000 characters before both lookup and insert, so the
        // same long path always maps to the same row. hostId must already be set by
        // checkDBeaverHost.
        String installPath = CommonUtils.truncateString(Platform.getInstallLocation().getURL().toString(), 1000);

        try (Connection dbCon = getDatabaseConnection()) {
            deployId = JDBCUtils.queryLong(dbCon,
                "SELECT DEPLOY_ID FROM {table_prefix}QM_DBEAVER_DEPLOYMENT WHERE HOST_ID=? AND INSTALL_PATH=?",
                hostId,
                installPath);
            if (deployId == null) {
                // The port column is always recorded as 0.
                int appPortNumber = 0;
                deployId = JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_DBEAVER_DEPLOYMENT (HOST_ID,INSTALL_PATH,PORT_NUMBER,UPDATE_TIME) VALUES(?,?,?,CURRENT_TIMESTAMP)",
                    "DEPLOY_ID",
                    hostId, installPath, appPortNumber);
            }
        }
    }

    private void checkDBeaverVersion() throws SQLException, DBException {
        // One version row per product name and version string pair, shared by every host running
        // that version.
        String productName = GeneralUtils.getProductName();
        String versionName = GeneralUtils.getProductVersion().toString();

        try (Connection dbCon = getDatabaseConnection()) {
            productVersionId = JDBCUtils.queryLong(dbCon,
                "SELECT VERSION_ID FROM {table_prefix}QM_DBEAVER_VERSION WHERE PRODUCT_NAME=? AND VERSION_NAME=?",
                productName, versionName);
            if (productVersionId == null) {
                productVersionId = JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_DBEAVER_VERSION (PRODUCT_NAME,VERSION_NAME,UPDATE_TIME) VALUES(?,?,CURRENT_TIMESTAMP)",
                    "VERSION_ID",
                    productName, versionName);
            }
        }
    }

    long findOrCreateQMDBeaverWorkspace(String workspacePath) throws SQLException, DBException {
        // Lookup and insert use separate connections; the insert returns the generated
        // WORKSPACE_ID.
        Long workspaceId = findQMDBeaverWorkspace(workspacePath);
        if (workspaceId != null) {
            return workspaceId;
        } else {
            try (Connection dbCon = getDatabaseConnection()) {
                return JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_DBEAVER_WORKSPACE (HOST_ID,WORKSPACE_PATH,UPDATE_TIME) VALUES(?,?,CURRENT_TIMESTAMP)",
                    "WORKSPACE_ID",
                    hostId, workspacePath);
            }
        }
    }

    /**
     * Projects are keyed by the project id stored in PROJECT_NAME plus the current workspaceId, so
     * initializeSchema must have set workspaceId first.
     */
    public Long findOrCreateQMDBeaverProject(QMMProjectInfo projectInfo) throws SQLException, DBException {
        try (Connection dbCon = getDatabaseConnection()) {
            Long projectId = JDBCUtils.queryLong(dbCon,
                "SELECT PROJECT_ID FROM {table_prefix}QM_DBEAVER_PROJECT WHERE PROJECT_NAME=? AND WORKSPACE_ID=?",
                projectInfo.getId(),
                workspaceId);
            if (projectId != null) {
                return projectId;
            } else {
                return JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_DBEAVER_PROJECT(PROJECT_NAME,PROJECT_UUID,PROJECT_PATH,IS_ANONYMOUS,WORKSPACE_ID,UPDATE_TIME)" +
                        " VALUES(?,?,?,?,?,CURRENT_TIMESTAMP)",
                    "PROJECT_ID",
                    projectInfo.getId(),
                    dialect.supportsUuid() ? projectInfo.getUuid() : projectInfo.getUuid().toString(),
                    projectInfo.getPath(),
                    projectInfo.isAnonymous(),
                    workspaceId);
            }
        }
    }

    Long findQMDBeaverWorkspace(String workspacePath) throws SQLException, DBException {
        try (Connection dbCon = getDatabaseConnection()) {
            return JDBCUtils.queryLong(dbCon,
                "SELECT WORKSPACE_ID FROM {table_prefix}QM_DBEAVER_WORKSPACE WHERE HOST_ID=? AND WORKSPACE_PATH=?",
                hostId, workspacePath);
        }
    }

    Long findOrCreateUser(SMSessionPrincipal globalPrincipal) throws SQLException, DBException {
        String osUserName = globalPrincipal.getUserName();
        String osDomainName = globalPrincipal.getUserDomain();

        return findOrCreateUser(osUserName, osDomainName);
    }

    Long findOrCreateUser(String userName, String userDomain) throws SQLException, DBException {
        // An empty or null domain becomes "*", so lookup and insert use the same key.
        if (CommonUtils.isEmpty(userDomain)) {
            userDomain = EMPTY_DOMAIN_NAME;
        }

        Long userId;
        try (Connection dbCon = getDatabaseConnection()) {
            userId = JDBCUtils.queryLong(dbCon,
                "SELECT USER_ID FROM {table_prefix}QM_USER WHERE DOMAIN_NAME=? AND USER_NAME=?",
                userDomain, userName);
            if (userId == null) {
                // Create new
                userId = JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_USER (DOMAIN_NAME,USER_NAME,UPDATE_TIME) VALUES(?,?,CURRENT_TIMESTAMP)",
                    "USER_ID", userDomain, userName
                );
            }
        }
        return userId;
    }

    private void checkDBeaverHost() throws SQLException, DBException {
        // Hosts are keyed only by the hex form of the MAC address. Host name and IP are written
        // when the row is first inserted and are not refreshed afterwards.
        InetAddress localHost = RuntimeUtils.getLocalHostOrLoopback();
        String hostName = localHost.getHostName();
        String hostIP = localHost.getHostAddress();
        String macAddress;
        byte[] hardwareAddress;
        try {
            hardwareAddress = RuntimeUtils.getLocalMacAddress();
        } catch (IOException e) {
            // In case of errors use an all-zero mac
            hardwareAddress = new byte[8];
        }
        // The hex string is the lookup key, so the same adapter always maps to the same host row.
        macAddress = CommonUtils.toHexString(hardwareAddress);

        try (Connection dbCon = getDatabaseConnection()) {
            hostId = JDBCUtils.queryLong(dbCon,
                "SELECT HOST_ID FROM {table_prefix}QM_DBEAVER_HOST WHERE MAC_ADDRESS=?",
                macAddress);
            if (hostId == null) {
                hostId = JDBCUtils.executeInsertAutoIncrement(
                    dbCon,
                    "INSERT INTO {table_prefix}QM_DBEAVER_HOST (MAC_ADDRESS,HOST_NAME,IP_ADDRESS,UPDATE_TIME) VALUES(?,?,?,CURRENT_TIMESTAMP)",
                    "HOST_ID",
                    macAddress, hostName, hostIP);
            }
        }
    }


    long createDBeaverRun(long workspaceId, long workspaceUserId) throws SQLException, DBException {
        // Inserts the run with the current deployment and version ids and returns the generated
        // RUN_ID, which initializeSchema stores in runId.
        try (Connection dbCon = getDatabaseConnection()) {
            return JDBCUtils.executeInsertAutoIncrement(
                dbCon,
                "INSERT INTO {table_prefix}QM_DBEAVER_RUN (DEPLOY_ID,VERSION_ID,WORKSPACE_ID,USER_ID,START_TIME) VALUES(?,?,?,?,CURRENT_TIMESTAMP)",
                "RUN_ID",
                deployId, productVersionId, workspaceId, workspaceUserId);
        }
    }

    private void endCurrentRun() throws SQLException, DBException {
        // Checked here too because endCurrentRun may be reached without the shutdownModel guard.
        if (isManagedServerUnavailable()) {
            return;
        }
        try (Connection dbCon = getDatabaseConnection()) {
            JDBCUtils.executeSQL(dbCon,
                    "UPDATE {table_prefix}QM_DBEAVER_RUN SET STOP_TIME=CURRENT_TIMESTAMP WHERE RUN_ID=?",
                    runId);
        }
    }

    private boolean isManagedServerUnavailable() {
        return databaseConfig.isManagedServer() && managedServerUnavailableReason != null;
    }

    /**
     * Why the managed server was disabled; getManagedServerUnavailableException picks the
     * exception type from it.
     */
    private enum ManagedServerUnavailableReason {
        RECOVERY_DISABLED,
        INCOMPATIBLE_DATABASE,
        NEWER_SCHEMA
    }

    ////////////////////////////////////////////////////////
    // Queries

    public List<QMDBQueryRecord> searchQueryHistory(QMDBQueryFilter filter) throws DBException {
        // Only SQLException from closing or the query is rewrapped; unavailability errors from
        // getDatabaseConnection propagate as they are.
        try (Connection dbCon = getDatabaseConnection()) {
            return searchQueryHistory(dbCon, filter);
        } catch (SQLException e) {
            throw new DBException("Error searching query history: " + e.getMessage(), e);
        }
    }

    private List<QMDBQueryRecord> searchQueryHistory(Connection dbCon, QMDBQueryFilter filter) throws DBException {
        List<QMDBQueryRecord> results = new ArrayList<>();

        // Read statements
        StringBuilder sql = new StringBuilder();
        // Implicit joins link each query to its statements, each statement to its event by id, and
        // each event to its connection.
        sql.append("SELECT q.QUERY_ID,q.QUERY_TEXT,s.STATEMENT_PURPOSE,s.ROW_COUNT,s.ERROR_CODE,s.ERROR_MESSAGE,s.EXECUTE_TIME,s.FETCH_TIME,c.DATASOURCE_ID,c.INSTANCE_ID,c.CONTEXT_NAME\n" +
            "FROM {table_prefix}QM_QUERY q, {table_prefix}QM_STATEMENT s, {table_prefix}QM_EVENT e, {table_prefix}QM_CONNECTION c ");
        sql.append("\nWHERE q.QUERY_ID=s.QUERY_ID AND e.EVENT_ID=s.STATEMENT_ID AND c.CONNECTION_ID=e.CONNECTION_ID");

        // This condition must match the binding below, so the number of placeholders equals the
        // number of bound parameters.
        if (!CommonUtils.isEmpty(filter.getQueryText())) {
            sql.append("\nAND q.QUERY_TEXT LIKE ?");
        }

        // MySQL-style offset and count. For example, offset 20 with maxRows 10 appends "LIMIT 20,
        // 10"; without maxRows every row after the offset is read.
        if (filter.getRowOffset() > 0 || filter.getMaxRows() > 0) {
            sql.append("\nLIMIT ").append(filter.getRowOffset()).append(", ")
                .append(filter.getMaxRows() > 0 ? filter.getMaxRows() : Integer.MAX_VALUE);
        }
        try (PreparedStatement dbStat = dbCon.prepareStatement(sql.toString())) {
            int paramIndex = 1;
            if (!CommonUtils.isEmpty(filter.getQueryText())) {
                // The text is wrapped for a substring match, e.g. "select" binds "%select%".
                dbStat.setString(paramIndex++, "%" + filter.getQueryText() + "%");
            }
            try (ResultSet dbResult = dbStat.executeQuery()) {
                while (dbResult.next()) {
                    QMDBQueryRecord record = new QMDBQueryRecord();
                    record.setQueryId(dbResult.getLong("QUERY_ID"));
                    record.setQueryText(dbResult.getString("QUERY_TEXT"));
                    record.setStatementPurpose(dbResult.getInt("STATEMENT_PURPOSE"));
                    record.setErrorCode(dbResult.getLong("ERROR_CODE"));
                    record.setErrorMessage(dbResult.getString("ERROR_MESSAGE"));
                    record.setExecuteTime(dbResult.getLong("EXECUTE_TIME"));
                    record.setFetchTime(dbResult.getLong("FETCH_TIME"));
                    results.add(record);
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error reading query history", e);
        }
        return results;
    }

    /////////////////////////////////////////////////////////////////////
    // Server and connection lifecycle

    void stopDatabase() {
        closeConnection();
    }

    public void startCleanupJob(DBRProgressMonitor monitor) {
        // Runs the singleton's cleanup job synchronously on the caller's thread with the given
        // monitor, instead of waiting for its schedule.
        if (instance.cleanupJob != null) {
            instance.cleanupJob.doJob(monitor);
        }
    }

    DataSource restartDatabase() {
        // Reopens only if no pool is present and the exclusive-mode check passes; the returned
        // dataSource is null when opening failed.
        openConnection();
        return dataSource;
    }

    public ClassLoader getDriverClassLoader() {
        return driverClassLoader;
    }

    private void buildMaintenanceController(QMDatabaseConfig.H2DatabaseConfig config) {
        // Captures the current dataSource, which is why it is rebuilt after every successful
        // connect, recovery or restart.
        this.maintenanceController = new QMDBServerMaintenanceController(this, config, this.dataSource);
    }

    synchronized void stopServerIfRunning() {
        // No-op for non-managed configs. The pool is closed and cleared so startServerIfNeeded
        // reconnects, and the launcher is dropped so a new one is built. Errors are only logged.
        if (!databaseConfig.isManagedServer()) {
            return;
        }
        try {
            if (dataSource != null) {
                stopDatabase();
                dataSource = null;
            }
            if (launcher != null) {
                log.debug("[QMDB] stopping running server");
                launcher.shutdownServer();
                launcher = null;
            }
            log.debug("QMDB server stopped");
        } catch (Exception e) {
            log.warn("Error stopping QMDB server", e);
        }
    }

    synchronized void startServerIfNeeded() throws DBException {
        // Unlike the constructor, this makes a single start attempt without the maintenance retry
        // and does not initialize the schema.
        if (!databaseConfig.isManagedServer()) {
            return;
        }
        if (this.dataSource != null) {
            return;
        }
        DBRProgressMonitor monitor = new LoggingProgressMonitor(log);
        QMDatabaseConfig.H2DatabaseConfig config = (QMDatabaseConfig.H2DatabaseConfig) databaseConfig;
        startServerAndConnect(monitor, config);
        log.debug("QMDB server started");
    }

    // Restarts the managed server with the launcher's force-create flag set.
    public synchronized void startServerWithForceCreate(DBRProgressMonitor monitor) throws DBException {
        // The force-create flag is set on the launcher, creating it if needed, and stays set for
        // its later starts.
        if (!databaseConfig.isManagedServer()) {
            return;
        }
        getOrCreateLauncher(monitor, (QMDatabaseConfig.H2DatabaseConfig) databaseConfig).setForceCreate(true);
        restartManagedServer(monitor);
    }

    // Restarts the managed server accepting a newer database schema,
    // so the schema compatibility check in initializeSchema is skipped.
    public synchronized void startServerWithNewerSchema(DBRProgressMonitor monitor) throws DBException {
        if (!databaseConfig.isManagedServer()) {
            return;
        }
        // Set before restarting so the schema initialization run by restartManagedServer skips the
        // compatibility check.
        newerSchemaAccepted = true;
        restartManagedServer(monitor);
    }

    private void restartManagedServer(DBRProgressMonitor monitor) throws DBException {
        // The pool is closed and the unavailable reason cleared, so connections are permitted
        // again. After connecting, the schema is re-initialized so the row ids and a new run row
        // match the restarted database.
        stopDatabase();
        this.dataSource = null;
        managedServerUnavailableReason = null;
        QMDatabaseConfig.H2DatabaseConfig config = (QMDatabaseConfig.H2DatabaseConfig) databaseConfig;
        startServerAndConnect(monitor, config);
        initializeSchemaWithMonitor(monitor);
    }

    private void startServerAndConnect(DBRProgressMonitor monitor, QMDatabaseConfig.H2DatabaseConfig config) throws DBException {
        // A single start attempt: maintenance failures are not retried, and failures propagate to
        // the caller.
        startServerUnsafe(monitor, config);
        DataSourceProviderRegistry registry = DataSourceProviderRegistry.getInstance();
        connectToDatabase(registry);
        buildMaintenanceController(config);
    }

    private void initializeSchemaWithMonitor(DBRProgressMonitor monitor) throws DBException {
        // The connection comes from the overridden getDatabaseConnection, so it may trigger
        // managed recovery; SQL failures become DBException.
        try (Connection dbCon = getDatabaseConnection()) {
            initializeSchema(monitor, dbCon);
        } catch (SQLException e) {
            throw new DBException("Failed to initialize QM database schema", e);
        }
    }

    private void initSchema(DBRProgressMonitor monitor) {
        // Failures are logged and the pool is closed instead of being thrown, so the constructor
        // never fails here.
        try (Connection dbCon = getDatabaseConnection()) {
            initSchema(monitor, dbCon);
        } catch (Exception e) {
            log.error("Error initializing QM database schema", e);
            closeConnection();
        }
    }

    DataSource getDataSource() {
        return dataSource;
    }

    private String getEffectiveDatabaseUrl() {
        // While a managed launcher reports a running instance, the URL is built from that
        // instance's database path and port. Otherwise the configured URL is used, so before the
        // first start a managed config falls back to it.
        if (databaseConfig.isManagedServer() && launcher != null) {
            QMDBInstanceInfo instanceInfo = launcher.getInstanceInfo();
            if (instanceInfo != null) {
                return QMDatabaseConfig.H2DatabaseConfig.buildUrl(
                    Path.of(instanceInfo.dbPath()),
                    instanceInfo.port()
                );
            }
        }
        return databaseConfig.getResolvedUrl();
    }

    private void resolveLocalH2Database() {
        // Only local file databases whose driver id is in the catalog are handled. The migrator
        // works on the unversioned base path with manifests for drivers up to the configured one.
        // If a database exists, the URL and driver are switched to the migrated file; failures are
        // logged and the config is left as it was.
        Path databaseFile = getFileBasedH2Path();
        if (databaseFile == null || !QMDBDriverCatalog.allDriverIds().contains(databaseConfig.getDriver())) {
            return;
        }

        Path baseDbPath = stripVersionSuffix(databaseFile);
        try {
            var result = new QMDBDatabaseMigrator(
                    baseDbPath,
                    QMDBDriverManifests.build(QMDBDriverCatalog.driverIdsUpTo(databaseConfig.getDriver())),
                    dbPath -> getProperties(),
                    QMDBDatabaseMigrator.VersionSource.FILE_HEADER
            ).migrateIfNeeded(false);
            if (!result.databaseExists()) {
                return;
            }
            if (result.migrationPerformed()) {
                log.debug("QMDB database migrated to version " + result.version() + ": " + result.dbPath());
            }
            databaseConfig.setUrl(QMDBConstants.JDBC_H2_PREFIX + result.dbPath());
            databaseConfig.setDriver(result.driverId());
        } catch (Exception e) {
            log.error("Failed to resolve QMDB database version", e);
        }
    }

    private static Path stripVersionSuffix(Path databaseFile) {
        // Only the file name is changed, e.g. "/data/qmdb_v2" becomes "/data/qmdb" in the same
        // directory.
        String fileName = databaseFile.getFileName().toString();
        Matcher matcher = DB_VERSION_SUFFIX_PATTERN.matcher(fileName);
        if (!matcher.find()) {
            return databaseFile;
        }
        return databaseFile.resolveSibling(fileName.substring(0, matcher.start()));
    }

    private Path getFileBasedH2Path() {
        // Returns null for remote or in-memory URLs. Otherwise connection options after the first
        // ';' and an optional "file:" prefix are dropped, e.g. the part
        // "file:/data/qm;AUTO_SERVER=TRUE" yields "/data/qm". An empty path gives null.
        String url = getEffectiveDatabaseUrl();
        if (!isLocalFileBasedH2Url(url)) {
            return null;
        }

        String dbPath = url.substring(QMDBConstants.JDBC_H2_PREFIX.length());
        int optionsIndex = dbPath.indexOf(';');
        if (optionsIndex >= 0) {
            dbPath = dbPath.substring(0, optionsIndex);
        }
        if (dbPath.startsWith("file:")) {
            dbPath = dbPath.substring("file:".length());
        }
        if (dbPath.isEmpty()) {
            return null;
        }

        return Path.of(dbPath).normalize();
    }

    QMChatImageArtifacts getAIChatImageArtifacts() {
        // A managed config supplies its database file directly; otherwise the file is parsed from
        // the URL. A leading "~" element resolves against user.home, e.g. "~/qm/db" becomes
        // user.home/qm/db. The version suffix is stripped so every versioned database file shares
        // one image directory.
        Path databaseFile = databaseConfig instanceof QMDatabaseConfig.H2DatabaseConfig config
            ? config.getDbFile()
            : getFileBasedH2Path();
        if (databaseFile == null) {
            return null;
        }
        if (databaseFile.startsWith("~")) {
            databaseFile = Path.of(System.getProperty("user.home")).resolve(Path.of("~").relativize(databaseFile));
        }
        return new QMChatImageArtifacts(QMChatImageFiles.getDirectory(
            stripVersionSuffix(databaseFile.toAbsolutePath())
        ));
    }

    private void ensureFileBasedH2Directories() throws DBException {
        // Non-file URLs and bare file names without a parent directory need no directories.
        Path databaseFile = getFileBasedH2Path();
        if (databaseFile == null) {
            return;
        }
        Path parent = databaseFile.getParent();
        if (parent == null) {
            return;
        }
        try {
            Files.createDirectories(parent);
        } catch (IOException e) {
            throw new DBException("Cannot create QMDB directory: " + parent, e);
        }
    }

    private static boolean isLocalFileBasedH2Url(String url) {
        // Any H2 URL whose part after the prefix is not tcp:, ssl:, mem: or zip: counts as a local
        // file, including "file:" URLs and plain paths.
        if (url == null || !url.startsWith(QMDBConstants.JDBC_H2_PREFIX)) {
            return false;
        }
        String value = url.substring(QMDBConstants.JDBC_H2_PREFIX.length());
        return !value.startsWith("tcp:")
            && !value.startsWith("ssl:")
            && !value.startsWith("mem:")
            && !value.startsWith("zip:");
    }

}
