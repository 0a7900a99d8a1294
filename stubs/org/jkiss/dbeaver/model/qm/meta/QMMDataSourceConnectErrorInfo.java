/* Stand-in for the host application's API (not the real host code): a failed attempt to connect to a data source. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMDataSourceConnectErrorInfo implements QMMDataSourceInfo {

    private final String containerId;
    private final String containerName;
    private final String driverId;
    private final String connectionUrl;
    private final String errorType;
    private final String errorMessage;

    public QMMDataSourceConnectErrorInfo(
        String containerId,
        String containerName,
        String driverId,
        String connectionUrl,
        String errorType,
        String errorMessage
    ) {
        this.containerId = containerId;
        this.containerName = containerName;
        this.driverId = driverId;
        this.connectionUrl = connectionUrl;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getContainerId() {
        return containerId;
    }

    @Override
    public String getContainerName() {
        return containerName;
    }

    @Override
    public String getDriverId() {
        return driverId;
    }

    @Override
    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
