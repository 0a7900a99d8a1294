/*
 * Plugin lifecycle hook that selects the query-manager service and attaches an event listener to
 * it. On activation the service is taken from the application when it is a DBPApplicationExtended,
 * otherwise an embedded service is created, and it is kept in a static field that
 * QMDBAdapterFactory reads; a listener over that service is then registered for meta events.
 * Deactivation flushes pending events, disposes and unregisters the listener, then shuts the
 * database model down.
 */
package com.renritor.ee.qm.internal;

import com.renritor.ee.qm.QMEventListener;
import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.db.impl.QMEmbeddedService;
import com.renritor.model.DBPApplicationExtended;
import com.renritor.model.qm.QMService;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.IPluginService;

public class QMPluginService implements IPluginService {

    private static final Log log = Log.getLog(QMPluginService.class);

    private static final String QM_SERVICE_TYPE_SYSTEM_PROPERTY = "dbeaver.qm.service.type";

    /**
     * Static so the adapter factory can reach it without an instance; it stays null until
     * activateService runs.
     */
    private static QMService qmService;

    private QMEventListener qmHandler;

    public static QMService getQmService() {
        return qmService;
    }

    @Override
    public void activateService() {
        // initQMService always returns true, so activation always goes on to register the listener.
        if (!initQMService()) {
            return;
        }
        try {
            // Register meta handler
            qmHandler = new QMEventListener(qmService);
            QMUtils.registerMetaListener(qmHandler);
        } catch (DBException e) {
            log.error("Cannot create qm event listener", e);
        }

    }

    private boolean initQMService() {
        DBPApplication application = DBWorkbench.getPlatform().getApplication();
        if (application instanceof DBPApplicationExtended applicationExt) {
            qmService = applicationExt.getQueryManagerService();
        } else {
            qmService = new QMEmbeddedService();
        }
        return true;
    }

    @Override
    public void deactivateService() {
        QMUtils.flushPendingEvents();
        if (qmHandler != null) {
            qmHandler.dispose();
            QMUtils.unregisterMetaListener(qmHandler);
        }
        QMDBModel.shutdown();
    }

}
