/*
 * Receives batches of query manager metadata events, drops the kinds it does not store, and passes
 * the rest to the event manager for saving. The constructor requires the service to also be a
 * QMEventManager. metaInfoChanged is synchronized, so batches are filtered and saved one at a
 * time.
 */
package com.renritor.ee.qm;

import com.renritor.model.qm.QMEventManager;
import com.renritor.model.qm.QMService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.qm.QMDisposable;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMMetaListener;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionSavepointInfo;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Listens to metadata changes and persists them to the QM database.
 */
public class QMEventListener implements QMMetaListener {

    private static final Log log = Log.getLog(QMEventListener.class);

    private final QMEventManager qmEventManager;

    /**
     * Fails early with DBException, not a later ClassCastException, when the service's runtime
     * class does not implement QMEventManager.
     */
    public QMEventListener(QMService qmService) throws DBException {
        if (!QMEventManager.class.isAssignableFrom(qmService.getClass())) {
            throw new DBException("The current qm service cannot be used for sending events");
        }
        this.qmEventManager = (QMEventManager) qmService;
    }

    @Override
    public void dispose() {
        // Only managers implementing QMDisposable are released; otherwise nothing happens.
        if (QMDisposable.class.isAssignableFrom(qmEventManager.getClass())) {
            ((QMDisposable) qmEventManager).dispose();
        }
    }

    @Override
    public synchronized void metaInfoChanged(@NotNull DBRProgressMonitor monitor, @NotNull List<QMMetaEvent> events) {
        // Filter events
        events = new ArrayList<>(events);
        // The list was copied just above, so removeIf never changes the caller's list and cannot
        // fail on an unmodifiable one.
        filterEvents(events);

        monitor.beginTask("Persist events", events.size());
        try {
            monitor.subTask("Persisting QM events");
            // Save failures are logged at debug level and swallowed, so they never reach the event
            // source; done() runs in every case.
            qmEventManager.saveEvents(events);
            monitor.worked(events.size());
        } catch (Exception e) {
            log.debug("Error saving QM events", e);
        } finally {
            monitor.done();
        }
    }

    /**
     * An event is removed when any clause matches: an UPDATE on an object that is neither
     * connection nor statement-execute info, a statement-info event other than END, any savepoint
     * event, or a statement-execute BEGIN. For example, a connection UPDATE survives because the
     * first clause excludes connection objects and no other clause covers them.
     */
    private void filterEvents(List<QMMetaEvent> events) {
        Predicate<QMMetaEvent> filter = e -> (!(e.getObject() instanceof QMMConnectionInfo) && !(e.getObject() instanceof QMMStatementExecuteInfo) &&
                e.getAction() == QMEventAction.UPDATE) ||
                (e.getObject() instanceof QMMStatementInfo && e.getAction() != QMEventAction.END) ||
                e.getObject() instanceof QMMTransactionSavepointInfo ||
                (e.getObject() instanceof QMMStatementExecuteInfo && e.getAction() == QMEventAction.BEGIN);

        events.removeIf(filter);
    }


}
