/* Stand-in for the host application's API (not the real host code): one execution of a statement (query text, result, fetch). */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMStatementExecuteInfo extends QMMObject {

    private final QMMStatementInfo statement;
    private final String queryString;
    private final boolean transactional;
    private final String schema;
    private final String catalog;
    private volatile long updateRowCount;
    private volatile long fetchRowCount;
    private volatile int errorCode;
    private volatile String errorMessage;
    private volatile long fetchBeginTime;
    private volatile long fetchEndTime;
    private volatile Long statementId;

    /**
     * Becomes the statement's latest execution. {@code updateRowCount} is -1 for a statement that
     * is no update; times in epoch millis, 0 meaning not yet.
     */
    public QMMStatementExecuteInfo(
        long openTime,
        long closeTime,
        QMMStatementInfo statement,
        String queryString,
        long updateRowCount,
        int errorCode,
        String errorMessage,
        long fetchBeginTime,
        long fetchEndTime,
        boolean transactional,
        String schema,
        String catalog
    ) {
        super(openTime, closeTime);
        this.statement = statement;
        this.queryString = queryString;
        this.updateRowCount = updateRowCount;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.fetchBeginTime = fetchBeginTime;
        this.fetchEndTime = fetchEndTime;
        this.transactional = transactional;
        this.schema = schema;
        this.catalog = catalog;
        statement.setLastExecution(this);
    }

    /** Ends the execution now with its update count (-1: no update) and error (code 0 and null message: none). */
    public void endExecution(long updateRowCount, int errorCode, String errorMessage) {
        this.updateRowCount = updateRowCount;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        setCloseTime(System.currentTimeMillis());
    }

    public void endFetch(long fetchRowCount) {
        this.fetchRowCount = fetchRowCount;
        this.fetchEndTime = System.currentTimeMillis();
    }

    public QMMStatementInfo getStatement() {
        return statement;
    }

    public String getQueryString() {
        return queryString;
    }

    public long getUpdateRowCount() {
        return updateRowCount;
    }

    public long getFetchRowCount() {
        return fetchRowCount;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getFetchBeginTime() {
        return fetchBeginTime;
    }

    public long getFetchEndTime() {
        return fetchEndTime;
    }

    public String getSchema() {
        return schema;
    }

    public String getCatalog() {
        return catalog;
    }

    /** Id of the stored statement row, set by the QM storage once it has saved the execution. */
    public Long getStatementId() {
        return statementId;
    }

    public void setStatementId(Long statementId) {
        this.statementId = statementId;
    }
}
