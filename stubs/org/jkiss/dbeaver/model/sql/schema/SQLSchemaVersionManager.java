/* Stand-in for the host application's API (not the real host code): reads and records the version of an internal schema. */
package org.jkiss.dbeaver.model.sql.schema;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SQLSchemaVersionManager {

    /** The stored schema version, or a negative number when the schema does not exist yet. */
    int getCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName)
        throws DBException, SQLException;

    int getLatestSchemaVersion();

    void updateCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName, int version)
        throws DBException, SQLException;
}
