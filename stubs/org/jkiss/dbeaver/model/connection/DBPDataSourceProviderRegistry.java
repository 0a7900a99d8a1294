/* Stand-in for the host application's API (not the real host code): lookup of the JDBC drivers the host knows. */
package org.jkiss.dbeaver.model.connection;

public interface DBPDataSourceProviderRegistry {

    /** The driver with this id, or null when unknown. */
    DBPDriver findDriver(String driverId);
}
