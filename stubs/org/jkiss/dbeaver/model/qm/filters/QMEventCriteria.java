/* Stand-in for the host application's API (not the real host code): what history events to read and in which order. */
package org.jkiss.dbeaver.model.qm.filters;

import java.util.Arrays;
import java.util.Set;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.qm.QMObjectType;

public class QMEventCriteria {

    private String searchString;
    private QMObjectType[] objectTypes = QMObjectType.values();
    private DBCExecutionPurpose[] queryTypes = new DBCExecutionPurpose[0];
    private boolean skipEmptyQueries;
    private Long sessionId;
    private Set<String> driverIds = Set.of();
    private Long lastEventId;
    private Set<String> projectIds = Set.of();
    private Set<QMEventStatus> eventStatuses = Set.of();
    private QMDateRange dateRange;
    private Set<String> dataSourceIds = Set.of();
    private Set<String> schemas = Set.of();
    private Set<String> catalogs = Set.of();
    private QMSortField sortField = QMSortField.DATE;
    private boolean desc = true;
    private int fetchingSize = 200;

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public QMObjectType[] getObjectTypes() {
        return objectTypes;
    }

    public void setObjectTypes(QMObjectType[] objectTypes) {
        this.objectTypes = objectTypes;
    }

    public boolean hasObjectTypes() {
        return objectTypes != null && objectTypes.length > 0;
    }

    public boolean hasObjectType(QMObjectType type) {
        return objectTypes != null && Arrays.asList(objectTypes).contains(type);
    }

    /** Statement purposes selected for query events. */
    public DBCExecutionPurpose[] getQueryTypes() {
        return queryTypes;
    }

    public void setQueryTypes(DBCExecutionPurpose[] queryTypes) {
        this.queryTypes = queryTypes;
    }

    public boolean isSkipEmptyQueries() {
        return skipEmptyQueries;
    }

    public void setSkipEmptyQueries(boolean skipEmptyQueries) {
        this.skipEmptyQueries = skipEmptyQueries;
    }

    /** Numeric QM session id (QM_USER_SESSION.SESSION_ID). */
    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public boolean hasSessionId() {
        return sessionId != null;
    }

    public Set<String> getDriverIds() {
        return driverIds;
    }

    public void setDriverIds(Set<String> driverIds) {
        this.driverIds = driverIds;
    }

    public boolean hasDriverIds() {
        return driverIds != null && !driverIds.isEmpty();
    }

    /** Only events after this event id are read. */
    public Long getLastEventId() {
        return lastEventId;
    }

    public void setLastEventId(Long lastEventId) {
        this.lastEventId = lastEventId;
    }

    public boolean hasLastEventId() {
        return lastEventId != null;
    }

    public Set<String> getProjectIds() {
        return projectIds;
    }

    public void setProjectIds(Set<String> projectIds) {
        this.projectIds = projectIds;
    }

    public boolean hasProjectIds() {
        return projectIds != null && !projectIds.isEmpty();
    }

    public Set<QMEventStatus> getEventStatuses() {
        return eventStatuses;
    }

    public void setEventStatuses(Set<QMEventStatus> eventStatuses) {
        this.eventStatuses = eventStatuses;
    }

    public boolean hasEventStatuses() {
        return eventStatuses != null && !eventStatuses.isEmpty();
    }

    public QMDateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(QMDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public Set<String> getDataSourceIds() {
        return dataSourceIds;
    }

    public void setDataSourceIds(Set<String> dataSourceIds) {
        this.dataSourceIds = dataSourceIds;
    }

    public Set<String> getSchemas() {
        return schemas;
    }

    public void setSchemas(Set<String> schemas) {
        this.schemas = schemas;
    }

    public Set<String> getCatalogs() {
        return catalogs;
    }

    public void setCatalogs(Set<String> catalogs) {
        this.catalogs = catalogs;
    }

    public QMSortField getSortField() {
        return sortField;
    }

    public void setSortField(QMSortField sortField) {
        this.sortField = sortField;
    }

    public boolean isDesc() {
        return desc;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    /** Page size of the cursor. */
    public int getFetchingSize() {
        return fetchingSize;
    }

    public void setFetchingSize(int fetchingSize) {
        this.fetchingSize = fetchingSize;
    }
}
