/* Stand-in for the host application's API (not the real host code): a statement the host prepared on a connection. */
package org.jkiss.dbeaver.model.qm.meta;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;

public class QMMStatementInfo extends QMMObject {

    private final QMMConnectionInfo connection;
    private final DBCExecutionPurpose purpose;
    private volatile QMMStatementExecuteInfo lastExecution;

    public QMMStatementInfo(long openTime, long closeTime, QMMConnectionInfo connection, DBCExecutionPurpose purpose) {
        super(openTime, closeTime);
        this.connection = connection;
        this.purpose = purpose;
    }

    public QMMConnectionInfo getConnection() {
        return connection;
    }

    public DBCExecutionPurpose getPurpose() {
        return purpose;
    }

    /** What the connection identifies this statement by (see {@link QMMConnectionInfo#getExecution}). */
    public Object getReference() {
        return this;
    }

    QMMStatementExecuteInfo getLastExecution() {
        return lastExecution;
    }

    void setLastExecution(QMMStatementExecuteInfo execution) {
        this.lastExecution = execution;
    }
}
