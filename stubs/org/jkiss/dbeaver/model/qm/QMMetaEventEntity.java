/* Stand-in for the host application's API (not the real host code): a stored query-manager event read back from history. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.model.qm.meta.QMMObject;

public class QMMetaEventEntity extends QMMetaEvent {

    private final long eventId;
    private final QMSessionInfo sessionInfo;

    /** The event time is the object's close time for END, else its open time. */
    public QMMetaEventEntity(QMMObject object, QMEventAction action, long eventId, String sessionId, QMSessionInfo sessionInfo) {
        super(object, action, sessionId, action == QMEventAction.END ? object.getCloseTime() : object.getOpenTime());
        this.eventId = eventId;
        this.sessionInfo = sessionInfo;
    }
}
