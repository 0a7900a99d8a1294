/*
 * Immutable description of a data source keyed by container ID; driver ID, name and URL may be
 * absent.
 */
package com.renritor.ee.qm.db.impl;

public class DataSourceInfo {
    private final String containerID;
    private final String driverID;
    private final String name;
    private final String url;

    /**
     * Builds an ID-only entry whose driver ID, name and URL are all null, so callers of those
     * getters must handle null.
     */
    public DataSourceInfo(String containerId) {
        this.containerID = containerId;
        this.driverID = null;
        this.name = null;
        this.url = null;
    }

    public DataSourceInfo(
        String containerID,
        String driverID,
        String name,
        String url
    ) {
        this.containerID = containerID;
        this.driverID = driverID;
        this.name = name;
        this.url = url;
    }

    public String getContainerID() {
        return containerID;
    }

    public String getDriverID() {
        return driverID;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
