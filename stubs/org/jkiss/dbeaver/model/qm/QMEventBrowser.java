/* Stand-in for the host application's API (not the real host code): reads query-manager history. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.qm.filters.QMAdminCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;

public interface QMEventBrowser {

    /** History of the filter's QM session user. */
    QMEventCursor getQueryHistoryCursor(QMCursorFilter cursorFilter) throws DBException;

    /** History of the users and addresses the admin criteria name. */
    QMEventCursor getAdminQueryHistoryCursor(QMAdminCursorFilter cursorFilter) throws DBException;

    QMEventCursor getSupervisorQueryHistoryCursor(QMAdminCursorFilter cursorFilter) throws DBException;
}
