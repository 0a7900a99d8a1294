/*
 * Adapts objects to a QMEventBrowser backed by the embedded QM database, registered through the
 * Eclipse adapter mechanism with CLASSES as its only advertised adapter type.
 */
package com.renritor.ee.qmdb.internal;

import com.renritor.ee.qm.db.impl.QMDBModel;
import com.renritor.ee.qm.db.impl.QMEmbeddedService;

import org.eclipse.core.runtime.IAdapterFactory;
import org.jkiss.dbeaver.model.qm.QMEventBrowser;
import org.jkiss.dbeaver.runtime.DBWorkbench;

public class QMDBAdapterFactory implements IAdapterFactory {
    
    private static final Class<?>[] CLASSES = new Class[] {
        QMEventBrowser.class
    };

    @Override
    public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if (adapterType == QMEventBrowser.class) {
            // This option works only for primary instance
            if (DBWorkbench.getPlatform().getApplication().isPrimaryInstance()) {
                QMDBModel model = QMDBModel.getInstance();
                if (model.isInitialized()) {
                    return adapterType.cast(new QMEmbeddedService());
                }
            }
        }
        return null;
    }

    @Override
    public Class<?>[] getAdapterList() {
        return CLASSES;
    }

}
