/* Stand-in for the host application's API (not the real host code): a connection (execution context) the host opened to a data source. */
package org.jkiss.dbeaver.model.qm.meta;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

public class QMMConnectionInfo extends QMMObject implements QMMDataSourceInfo {

    private final QMMProjectInfo projectInfo;
    private final String containerId;
    private final String containerName;
    private final String driverId;
    private final DBPConnectionConfiguration connectionConfiguration;
    private final String instanceId;
    private final String contextName;
    private final boolean transactional;
    private volatile String connectionUserName;

    public QMMConnectionInfo(
        long openTime,
        long closeTime,
        QMMProjectInfo projectInfo,
        String containerId,
        String containerName,
        String driverId,
        DBPConnectionConfiguration connectionConfiguration,
        String instanceId,
        String contextName,
        boolean transactional
    ) {
        super(openTime, closeTime);
        this.projectInfo = projectInfo;
        this.containerId = containerId;
        this.containerName = containerName;
        this.driverId = driverId;
        this.connectionConfiguration = connectionConfiguration;
        this.instanceId = instanceId;
        this.contextName = contextName;
        this.transactional = transactional;
    }

    public QMMProjectInfo getProjectInfo() {
        return projectInfo;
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
        return connectionConfiguration == null ? null : connectionConfiguration.getUrl();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getContextName() {
        return contextName;
    }

    /** The database user the connection logged in as (null when unknown). */
    public String getConnectionUserName() {
        return connectionUserName;
    }

    public void setConnectionUserName(String connectionUserName) {
        this.connectionUserName = connectionUserName;
    }

    /**
     * The latest execution of a statement of this connection; {@code reference} is what
     * {@link QMMStatementInfo#getReference()} returns. Null when there is none.
     */
    public QMMStatementExecuteInfo getExecution(Object reference) {
        if (reference instanceof QMMStatementInfo statement && statement.getConnection() == this) {
            return statement.getLastExecution();
        }
        return null;
    }
}
