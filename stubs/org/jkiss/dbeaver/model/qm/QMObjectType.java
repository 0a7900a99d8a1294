/* Stand-in for the host application's API (not the real host code): the kinds of history objects a user can select. */
package org.jkiss.dbeaver.model.qm;

import java.util.List;

import org.jkiss.dbeaver.model.qm.meta.QMMetaObjectType;

public enum QMObjectType {
    session(QMMetaObjectType.CONNECTION_INFO),
    txn(QMMetaObjectType.TRANSACTION_INFO, QMMetaObjectType.SAVEPOINT_INFO),
    query(QMMetaObjectType.STATEMENT_INFO, QMMetaObjectType.STATEMENT_EXECUTE_INFO);

    private final List<QMMetaObjectType> types;

    QMObjectType(QMMetaObjectType... types) {
        this.types = List.of(types);
    }

    public List<QMMetaObjectType> getTypes() {
        return types;
    }
}
