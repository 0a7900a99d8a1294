/*
 * Test host that brings up the platform, the plug-in activator and its preferences, and then the
 * query manager plug-in service on a workspace folder. startHost hands the platform an application
 * that either supplies a QM database configuration or none, activates a new QMPluginService held
 * in a static field, and returns the service it publishes. stopHost deactivates that service and
 * shuts the database model down, so the two calls pair up per test. The remaining helpers open a
 * session and build connection and execution meta objects. They also push BEGIN/END event pairs
 * through the pending event queue so they land in history.
 */
package com.renritor.ee.qm;

import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.db.model.QMDatabaseConfig;
import com.renritor.ee.qm.internal.QMActivator;
import com.renritor.ee.qm.internal.QMPluginService;
import com.renritor.ee.qm.internal.QMPreferencesInitializer;
import com.renritor.model.qm.QMService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.StandInBundles;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMProjectInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.StandInApplication;
import org.jkiss.dbeaver.runtime.StandInPlatform;

/**
 * Test host: starts the plug-in the way the host application does, on a workspace folder, with a
 * QM database handed in by the application (or the managed server when none is).
 */
public final class QMTestSupport {

    /** An application that hands in its own QM database configuration. */
    public static class ConfiguredApplication extends StandInApplication implements QMConfigurationProviderEE {
        /**
         * Returned as given, with no copy, so a test can read back URL and driver changes the
         * service makes to it.
         */
        private final QMDatabaseConfig config;

        public ConfiguredApplication(QMDatabaseConfig config) {
            this.config = config;
        }

        @Override
        public QMDatabaseConfig getQmDatabaseConfig() {
            return config;
        }
    }

    /**
     * Service from the last startHost; static, so a second startHost without stopHost overwrites
     * it.
     */
    private static QMPluginService pluginService;

    private QMTestSupport() {
    }

    public static QMDatabaseConfig h2FileConfig(Path dbPath, String driverId) {
        QMDatabaseConfig config = new QMDatabaseConfig();
        config.setDriver(driverId);
        // Embedded file URL on the absolute path; the migrator tests compare config.getUrl() with
        // exactly "jdbc:h2:" plus a path to see whether it was rewritten.
        config.setUrl("jdbc:h2:" + dbPath.toAbsolutePath());
        config.setUser("qm");
        config.setPassword("qm-secret");
        return config;
    }

    /** Sets up the platform and the plug-in's activator and preferences, without the QM service. */
    public static StandInPlatform startPlatform(Path workspace, StandInApplication application) throws Exception {
        StandInPlatform platform = new StandInPlatform(workspace, application);
        // Installed globally and left in place until the next call replaces it.
        DBWorkbench.setPlatform(platform);
        // Starting the activator sets QMActivator.getDefault() and creates its bundle preference
        // store.
        new QMActivator().start(StandInBundles.context(StandInBundles.bundle("com.renritor.ee.qm")));
        // Runs after the activator start, which is what creates the preference store.
        new QMPreferencesInitializer().initializeDefaultPreferences();
        return platform;
    }

    /** Starts the plug-in service; config null means the managed QMDB server. */
    public static QMService startHost(Path workspace, QMDatabaseConfig config) throws Exception {
        // A null config picks an application with no configuration of its own, which is the
        // managed QMDB server case.
        startPlatform(workspace, config == null ? new StandInApplication() : new ConfiguredApplication(config));
        pluginService = new QMPluginService();
        pluginService.activateService();
        // Read through the static getter rather than from pluginService.
        return QMPluginService.getQmService();
    }

    public static void stopHost() {
        // Null check lets stopHost run twice, as tests call it inside a loop and again in
        // @AfterEach.
        if (pluginService != null) {
            pluginService.deactivateService();
            pluginService = null;
        }
        // Runs even when no service was started, for example after startPlatform alone or a
        // startHost that threw.
        QMDBModel.shutdown();
    }

    public static String openSession(QMService service) throws Exception {
        // Current OS user name, no second field, loopback address.
        return service.openSession(new QMSessionInfo(System.getProperty("user.name"), null, "127.0.0.1"));
    }

    public static QMMConnectionInfo connection(String projectId, String dataSourceId, String driverId) {
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUrl("jdbc:test://localhost/" + dataSourceId);
        QMMProjectInfo project = QMMProjectInfo.builder().setId(projectId).setName(projectId).setPath("/projects/" + projectId).build();
        return new QMMConnectionInfo(System.currentTimeMillis(), 0, project, dataSourceId, dataSourceId + " name", driverId, configuration, "main", "Main", true);
    }

    public static QMMStatementExecuteInfo execution(QMMConnectionInfo connection, DBCExecutionPurpose purpose, String query,
                                                    String schema, String catalog, long rows, String error) {
        QMMStatementInfo statement = new QMMStatementInfo(System.currentTimeMillis(), 0, connection, purpose);
        QMMStatementExecuteInfo execution = new QMMStatementExecuteInfo(System.currentTimeMillis(), 0, statement, query,
            0, 0, null, 0, 0, true, schema, catalog);
        // Ends the execution at once with the given row count, error code 1 when an error text is
        // given, otherwise 0.
        execution.endExecution(rows, error == null ? 0 : 1, error);
        return execution;
    }

    /** Passes BEGIN and END of each object to the registered listeners, as the host does. */
    public static void record(String sessionId, QMMObject... objects) {
        List<QMMetaEvent> events = new ArrayList<>();
        for (QMMObject object : objects) {
            // BEGIN carries the object's own open time, END the current time, so each object spans
            // from creation to now.
            events.add(new QMMetaEvent(object, QMEventAction.BEGIN, sessionId, object.getOpenTime()));
            events.add(new QMMetaEvent(object, QMEventAction.END, sessionId, System.currentTimeMillis()));
        }
        // All events are queued in BEGIN/END order first and then flushed in one call.
        events.forEach(QMUtils::addPendingEvent);
        QMUtils.flushPendingEvents();
    }
}
