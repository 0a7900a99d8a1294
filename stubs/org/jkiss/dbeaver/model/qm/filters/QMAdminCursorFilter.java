/* Stand-in for the host application's API (not the real host code): what an admin history cursor reads. */
package org.jkiss.dbeaver.model.qm.filters;

import java.util.Set;

import org.jkiss.dbeaver.model.qm.QMEventFilter;

public class QMAdminCursorFilter {

    private final QMAdminEventCriteria adminCriteria;
    private final QMEventFilter filter;

    public QMAdminCursorFilter(QMAdminEventCriteria adminCriteria, QMEventFilter filter) {
        this.adminCriteria = adminCriteria;
        this.filter = filter;
    }

    /** The session filter's criteria and in-memory filter, limited to the given users. */
    public QMAdminCursorFilter(QMCursorFilter cursorFilter, Set<String> users) {
        this(new QMAdminEventCriteria(cursorFilter.getCriteria(), users, Set.of()), cursorFilter.getFilter());
    }

    public QMAdminEventCriteria getAdminCriteria() {
        return adminCriteria;
    }

    public QMEventFilter getFilter() {
        return filter;
    }
}
