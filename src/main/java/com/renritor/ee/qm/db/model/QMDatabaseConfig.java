package com.renritor.ee.qm.db.model;

import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.launcher.QMDBLauncher;

import java.nio.file.Path;
import java.time.Duration;

import org.jkiss.dbeaver.model.connection.InternalDatabaseConfig;

/**
 * QM database configuration. Gson fills it from qm_config.json, so it keeps plain fields.
 */
public class QMDatabaseConfig extends InternalDatabaseConfig {

    public static final String MANAGED_DRIVER_ID = "h2_embedded_v3";
    public static final String MANAGED_USER = "qmdb";

    private String databaseId;

    public String getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * True for the H2 database served by the QMDB server process.
     */
    public boolean isManagedServer() {
        return false;
    }

    /**
     * The managed default: an H2 database in the launcher's meta folder, served by the QMDB server.
     * The launcher fills in port and password.
     */
    public static QMDatabaseConfig getManagedDatabaseConfig(Path metadataFolder) {
        H2DatabaseConfig config = new H2DatabaseConfig();
        config.dbFile = metadataFolder.resolve(QMDBLauncher.META_DIR).resolve(QMDBModel.EMBEDDED_DATABASE_ID).toString();
        config.setDriver(MANAGED_DRIVER_ID);
        config.setUser(MANAGED_USER);
        return config;
    }

    /**
     * H2 database served over TCP by the managed QMDB server.
     */
    public static class H2DatabaseConfig extends QMDatabaseConfig {

        private String dbFile;
        private int port;
        private Long serverIdleTimeout;

        @Override
        public boolean isManagedServer() {
            return true;
        }

        public Path getDbFile() {
            return Path.of(dbFile);
        }

        public void setPort(int port) {
            this.port = port;
        }

        /**
         * Seconds without client sessions after which the server exits; null means the launcher's
         * qmdb.conf decides.
         */
        public Duration getServerIdleTimeout() {
            return serverIdleTimeout == null ? null : Duration.ofSeconds(serverIdleTimeout);
        }

        @Override
        public String getResolvedUrl() {
            return buildUrl(getDbFile(), port);
        }

        public static String buildUrl(Path dbPath, int port) {
            String path = dbPath.toAbsolutePath().toString().replace('\\', '/');
            return "jdbc:h2:tcp://localhost:" + port + "/" + path;
        }
    }
}
