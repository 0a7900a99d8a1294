/* Stand-in for the host application's API (not the real host code): why a statement was run, with a stored id. */
package org.jkiss.dbeaver.model.exec;

public enum DBCExecutionPurpose {
    USER(0),
    USER_SCRIPT(1),
    UTIL(2),
    META(3);

    private final int id;

    DBCExecutionPurpose(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The purpose with this id, or null for an unknown id. */
    public static DBCExecutionPurpose getById(int id) {
        for (DBCExecutionPurpose purpose : values()) {
            if (purpose.id == id) {
                return purpose;
            }
        }
        return null;
    }
}
