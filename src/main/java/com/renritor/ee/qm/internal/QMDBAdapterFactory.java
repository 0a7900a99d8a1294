/*
 * Eclipse adapter factory that supplies task-run storage and the query-manager event browser. The
 * browser comes from the extended application's query manager service when the application offers
 * one, otherwise from the plugin's static service; null is returned in every unmatched case.
 */
package com.renritor.ee.qm.internal;

import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.db.impl.QMDBTaskRunStorage;
import com.renritor.model.DBPApplicationExtended;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.qm.QMEventBrowser;
import org.jkiss.dbeaver.model.task.DBTTaskRunStorage;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class QMDBAdapterFactory implements IAdapterFactory {

    /**
     * Lists each type getAdapter can return, which is how the platform knows this factory can be
     * asked for them.
     */
    private static final Class<?>[] CLASSES = new Class<?>[] {
        QMEventBrowser.class,
        DBTTaskRunStorage.class
    };

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        // Task-run storage is offered only for a single-user, non-distributed DBPApplication; any
        // other adaptable or application falls through to null.
        if (adapterType == DBTTaskRunStorage.class
            && adaptableObject instanceof DBPApplication application
            && !application.isMultiuser() && !application.isDistributed()
        ) {
            return adapterType.cast(QMDBTaskRunStorage.getInstance());
        } else if (adapterType == QMEventBrowser.class) {
            DBPApplication application = DBWorkbench.getPlatform().getApplication();
            if (application instanceof DBPApplicationExtended applicationExt) {
                return adapterType.cast(applicationExt.getQueryManagerService());
            }
            final QMDBModel model = QMDBModel.getInstance();
            // Without an initialized QMDBModel no browser is returned, even if the plugin's
            // service has already been set.
            if (model.isInitialized()) {
                return adapterType.cast(QMPluginService.getQmService());
            }
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return CLASSES;
    }

}
