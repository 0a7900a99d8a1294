/* Stand-in for the host application's API (not the real host code): what a history cursor of one QM session reads. */
package org.jkiss.dbeaver.model.qm.filters;

import org.jkiss.dbeaver.model.qm.QMEventFilter;

public class QMCursorFilter {

    private final String sessionId;
    private final QMEventCriteria criteria;
    private final QMEventFilter filter;

    /** {@code sessionId}: QM application session id (null: ask the application); {@code filter} may be null. */
    public QMCursorFilter(String sessionId, QMEventCriteria criteria, QMEventFilter filter) {
        this.sessionId = sessionId;
        this.criteria = criteria;
        this.filter = filter;
    }

    public String getSessionId() {
        return sessionId;
    }

    public QMEventCriteria getCriteria() {
        return criteria;
    }

    public QMEventFilter getFilter() {
        return filter;
    }
}
