/* Stand-in for the host application's API (not the real host code): a transaction of a connection. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMTransactionInfo extends QMMObject {

    private final QMMConnectionInfo connection;

    public QMMTransactionInfo(long openTime, long closeTime, QMMConnectionInfo connection) {
        super(openTime, closeTime);
        this.connection = connection;
    }

    public QMMConnectionInfo getConnection() {
        return connection;
    }
}
