/* Stand-in for the host application's API (not the real host code): a savepoint inside a transaction. */
package org.jkiss.dbeaver.model.qm.meta;

public class QMMTransactionSavepointInfo extends QMMObject {

    private final QMMTransactionInfo transaction;

    public QMMTransactionSavepointInfo(long openTime, long closeTime, QMMTransactionInfo transaction) {
        super(openTime, closeTime);
        this.transaction = transaction;
    }
}
