/* Stand-in for the host application's API (not the real host code): meta listener registry, pending event queue, workspace session. */
package org.jkiss.dbeaver.model.qm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.auth.SMSession;
import org.jkiss.dbeaver.model.auth.SMSessionPrincipal;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

public final class QMUtils {

    private static final Log log = Log.getLog(QMUtils.class);

    private static final CopyOnWriteArrayList<QMMetaListener> metaListeners = new CopyOnWriteArrayList<>();
    private static final Queue<QMMetaEvent> pendingEvents = new ConcurrentLinkedQueue<>();
    private static SMSession workspaceSession;

    private QMUtils() {
    }

    public static void registerMetaListener(QMMetaListener listener) {
        metaListeners.addIfAbsent(listener);
    }

    public static void unregisterMetaListener(QMMetaListener listener) {
        metaListeners.remove(listener);
    }

    /** Queues an event (the host calls this as it runs queries); flushPendingEvents delivers it. */
    public static void addPendingEvent(QMMetaEvent event) {
        pendingEvents.add(event);
    }

    /** Hands every queued event, in order, as one read-only batch to each registered listener. */
    public static synchronized void flushPendingEvents() {
        List<QMMetaEvent> events = new ArrayList<>();
        for (QMMetaEvent event = pendingEvents.poll(); event != null; event = pendingEvents.poll()) {
            events.add(event);
        }
        if (events.isEmpty()) {
            return;
        }
        List<QMMetaEvent> batch = Collections.unmodifiableList(events);
        DBRProgressMonitor monitor = new VoidProgressMonitor();
        for (QMMetaListener listener : metaListeners) {
            try {
                listener.metaInfoChanged(monitor, batch);
            } catch (RuntimeException e) {
                log.error("Query manager listener failed", e);
            }
        }
    }

    /** The session of the local workspace: its principal is the operating-system user. */
    public static synchronized SMSession getWorkspaceSession(DBRProgressMonitor monitor) {
        if (workspaceSession == null) {
            workspaceSession = new SMSession(
                new SMSessionPrincipal(System.getProperty("user.name"), System.getenv("USERDOMAIN")));
        }
        return workspaceSession;
    }
}
