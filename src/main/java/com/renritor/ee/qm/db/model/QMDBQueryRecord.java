/*
 * Mutable result row of a query history search. It carries the query's id and text, an int
 * statement purpose code, an error code and message, and execute and fetch times, all read and
 * written through unvalidated accessors.
 */
package com.renritor.ee.qm.db.model;

/**
 * Query history search result.
 */
public class QMDBQueryRecord {

    private long queryId;
    private String queryText;
    /**
     * Held as a raw int code rather than an enum, so any value is accepted.
     */
    private int statementPurpose;
    /**
     * Kept as long next to errorMessage; nothing here ties a zero code to a null message.
     */
    private long errorCode;
    private String errorMessage;
    /**
     * No unit is fixed by this class; whoever fills the record decides what the execute and fetch
     * numbers mean.
     */
    private long executeTime;
    private long fetchTime;

    public long getQueryId() {
        return queryId;
    }

    public void setQueryId(long queryId) {
        this.queryId = queryId;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public int getStatementPurpose() {
        return statementPurpose;
    }

    public void setStatementPurpose(int statementPurpose) {
        this.statementPurpose = statementPurpose;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(long executeTime) {
        this.executeTime = executeTime;
    }

    public long getFetchTime() {
        return fetchTime;
    }

    public void setFetchTime(long fetchTime) {
        this.fetchTime = fetchTime;
    }
}
