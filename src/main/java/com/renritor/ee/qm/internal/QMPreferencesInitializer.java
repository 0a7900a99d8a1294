/*
 * Registers default values for this bundle's query-manager preferences: embedded database on,
 * empty schema, metadata queries not skipped and task history enabled.
 */
package com.renritor.ee.qm.internal;

import com.renritor.ee.qm.db.QMDBConstants;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.utils.PrefUtils;

public class QMPreferencesInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // Builds a store over the QMActivator bundle, so these defaults land in that bundle's
        // preference scope.
        DBPPreferenceStore preferenceStore = new BundlePreferenceStore(QMActivator.getDefault().getBundle());

        PrefUtils.setDefaultPreferenceValue(preferenceStore, QMDBConstants.PREF_USE_EMBEDDED_DATABASE, true);

        PrefUtils.setDefaultPreferenceValue(preferenceStore, QMDBConstants.PREF_DATABASE_SCHEMA, "");

        PrefUtils.setDefaultPreferenceValue(preferenceStore, "qm.skipMetadataQueries", false);

        PrefUtils.setDefaultPreferenceValue(preferenceStore, QMDBConstants.PROP_TASK_HISTORY_DISABLED, false);
    }
}
