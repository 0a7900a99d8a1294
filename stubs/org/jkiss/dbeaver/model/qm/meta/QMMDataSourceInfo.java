/* Stand-in for the host application's API (not the real host code): the data source a query-manager record is about. */
package org.jkiss.dbeaver.model.qm.meta;

public interface QMMDataSourceInfo {

    String getContainerId();

    String getContainerName();

    String getDriverId();

    String getConnectionUrl();
}
