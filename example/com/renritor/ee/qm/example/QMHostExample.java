/*
 * Exercises the plug-in from the host side in one process. It installs a workbench platform on a
 * workspace folder, starts the activator and the plug-in service, opens a QM session, and queues
 * BEGIN and END events for one connection and two statement executions. After the queue is
 * flushed, it reads the session's query history back through a cursor and prints one line per
 * event. Shutdown runs in the reverse order of start-up: session, then service, then activator.
 */
package com.renritor.ee.qm.example;

import com.renritor.ee.qm.internal.QMActivator;
import com.renritor.ee.qm.internal.QMDBAdapterFactory;
import com.renritor.ee.qm.internal.QMPluginService;
import com.renritor.ee.qm.internal.QMPreferencesInitializer;
import com.renritor.model.qm.QMService;

import java.nio.file.Path;

import org.eclipse.core.runtime.StandInBundles;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMEventBrowser;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMMetaEventEntity;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMProjectInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.StandInApplication;
import org.jkiss.dbeaver.runtime.StandInPlatform;

/**
 * Does the host application's part: starts the plug-in on a workspace folder, records a
 * connection and two statement executions, reads them back from the QM database and stops.
 * Usage: QMHostExample [workspaceFolder]
 */
public class QMHostExample {

    public static void main(String[] args) throws Exception {
        Path workspace = Path.of(args.length > 0 ? args[0] : "target/example-workspace").toAbsolutePath();
        // The platform is installed before the plug-in starts, and the adapter lookup further down
        // takes its application from this same platform.
        DBWorkbench.setPlatform(new StandInPlatform(workspace, new StandInApplication()));

        QMActivator activator = new QMActivator();
        activator.start(StandInBundles.context(StandInBundles.bundle("com.renritor.ee.qm")));
        new QMPreferencesInitializer().initializeDefaultPreferences();
        QMPluginService pluginService = new QMPluginService();
        pluginService.activateService();

        QMService service = QMPluginService.getQmService();
        // The returned id tags every event queued below and is the only filter of the history
        // read.
        String sessionId = service.openSession(new QMSessionInfo(System.getProperty("user.name"), null, "127.0.0.1"));

        // One timestamp is the open time of the connection, the statement and the SELECT; the
        // UPDATE opens 5 ms later, so the two executions have distinct open times.
        long now = System.currentTimeMillis();
        DBPConnectionConfiguration configuration = new DBPConnectionConfiguration();
        configuration.setUrl("jdbc:example://localhost/sales");
        QMMProjectInfo project = QMMProjectInfo.builder().setId("General").setName("General").setPath(workspace.resolve("General").toString()).build();
        QMMConnectionInfo connection = new QMMConnectionInfo(now, 0, project, "sales-db", "Sales", "example", configuration, "main", "Main", true);
        QMMStatementInfo statement = new QMMStatementInfo(now, 0, connection, DBCExecutionPurpose.USER);
        QMMStatementExecuteInfo select = new QMMStatementExecuteInfo(now, 0, statement, "SELECT * FROM orders", 0, 0, null, 0, 0, true, "public", "sales");
        // With update count -1 and a fetch of 42 rows, the loop below prints max(-1, 42) = 42 as
        // the SELECT's rows.
        select.endExecution(-1, 0, null);
        select.endFetch(42);
        QMMStatementExecuteInfo update = new QMMStatementExecuteInfo(now + 5, 0, statement, "UPDATE orders SET status = 'sent' WHERE id = 7", 0, 0, null, 0, 0, true, "public", "sales");
        update.endExecution(1, 0, null);
        // Only these three objects are recorded, not the statement itself; each gets a BEGIN at
        // its open time and an END at the current time.
        for (QMMObject object : new QMMObject[] {connection, select, update}) {
            QMUtils.addPendingEvent(new QMMetaEvent(object, QMEventAction.BEGIN, sessionId, object.getOpenTime()));
            QMUtils.addPendingEvent(new QMMetaEvent(object, QMEventAction.END, sessionId, System.currentTimeMillis()));
        }
        // Up to here the events are only queued; the flush comes before the history is read back.
        QMUtils.flushPendingEvents();

        QMEventBrowser browser = new QMDBAdapterFactory().getAdapter(DBWorkbench.getPlatform().getApplication(), QMEventBrowser.class);
        VoidProgressMonitor monitor = new VoidProgressMonitor();
        // Try-with-resources closes the cursor even when a read or a print throws.
        try (QMEventCursor cursor = browser.getQueryHistoryCursor(new QMCursorFilter(sessionId, new QMEventCriteria(), null))) {
            while (cursor.hasNextEvent(monitor)) {
                QMMetaEventEntity event = cursor.nextEvent(monitor);
                // Executions print their query and row count, for example "query: SELECT * FROM
                // orders | rows: 42"; any other object, here the connection, prints its class name
                // and the event action.
                if (event.getObject() instanceof QMMStatementExecuteInfo execution) {
                    System.out.println("query: " + execution.getQueryString() + " | rows: "
                        + Math.max(execution.getUpdateRowCount(), execution.getFetchRowCount()));
                } else {
                    System.out.println(event.getObject().getClass().getSimpleName() + " " + event.getAction());
                }
            }
        }
        service.closeSession(sessionId);
        pluginService.deactivateService();
        activator.stop(StandInBundles.context(activator.getBundle()));
    }
}
