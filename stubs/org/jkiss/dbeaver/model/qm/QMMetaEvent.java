/* Stand-in for the host application's API (not the real host code): an action on a query-manager object in a QM session. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.qm.meta.QMMObject;

public class QMMetaEvent {

    private final QMMObject object;
    private final QMEventAction action;
    private final String sessionId;
    private final long timestamp;

    /** {@code sessionId} is the QM application session id; {@code timestamp} the event time in epoch millis. */
    public QMMetaEvent(QMMObject object, QMEventAction action, String sessionId, long timestamp) {
        this.object = object;
        this.action = action;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
    }

    public QMMObject getObject() {
        return object;
    }

    public QMEventAction getAction() {
        return action;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
