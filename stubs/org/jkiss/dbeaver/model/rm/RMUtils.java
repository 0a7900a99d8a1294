/* Stand-in for the host application's API (not the real host code): resource-manager helpers (project names). */
package org.jkiss.dbeaver.model.rm;

import org.jkiss.dbeaver.DBException;

public final class RMUtils {

    private RMUtils() {
    }

    /**
     * Display name of a project id. Distributed project ids are "<type>_<name>" (e.g. "u_alice"),
     * whose name is the part after the first '_'; any other id is its own name.
     */
    public static String getProjectName(String projectId) throws DBException {
        if (projectId == null || projectId.isEmpty()) {
            throw new DBException("Empty project id");
        }
        int divPos = projectId.indexOf('_');
        if (divPos < 0) {
            return projectId;
        }
        if (divPos == projectId.length() - 1) {
            throw new DBException("Project id '" + projectId + "' has no name part");
        }
        return projectId.substring(divPos + 1);
    }
}
