/*
 * Supplies the database configuration used by the query manager store.
 */
package com.renritor.ee.qm;

import com.renritor.ee.qm.db.model.QMDatabaseConfig;

public interface QMConfigurationProviderEE {
    QMDatabaseConfig getQmDatabaseConfig();
}
