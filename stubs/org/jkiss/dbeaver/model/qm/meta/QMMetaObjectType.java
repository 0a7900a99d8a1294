/* Stand-in for the host application's API (not the real host code): kinds of query-manager objects, with the ids stored as event types. */
package org.jkiss.dbeaver.model.qm.meta;

public enum QMMetaObjectType {
    CONNECTION_INFO(1),
    TRANSACTION_INFO(2),
    SAVEPOINT_INFO(3),
    STATEMENT_INFO(4),
    STATEMENT_EXECUTE_INFO(5);

    private final int id;

    QMMetaObjectType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
