/* Stand-in for the host application's API (not the real host code): what happened to a query-manager object, with a stored id. */
package org.jkiss.dbeaver.model.qm;

public enum QMEventAction {
    BEGIN(1),
    END(2),
    UPDATE(3);

    private final int id;

    QMEventAction(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The action with this id, or null for an unknown id. */
    public static QMEventAction getById(int id) {
        for (QMEventAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        return null;
    }
}
