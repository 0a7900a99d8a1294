package com.renritor.ee.qm.internal;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.PrefUtils;

public class QMPreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // Defaults are stored in this bundle's own preference store.
        DBPPreferenceStore preferenceStore = new BundlePreferenceStore(QMActivator.getDefault().getBundle());

        // The embedded database is on by default; skipping metadata queries and disabling task
        // history are off.
        PrefUtils.setDefaultPreferenceValue(preferenceStore, "qmdb.database.embedded", true);

        PrefUtils.setDefaultPreferenceValue(preferenceStore, "qmdb.database.schema", "");

        PrefUtils.setDefaultPreferenceValue(preferenceStore, "qm.skipMetadataQueries", false);

        PrefUtils.setDefaultPreferenceValue(preferenceStore, "qmdb.taskHistory.disabled", false);
    }
}
