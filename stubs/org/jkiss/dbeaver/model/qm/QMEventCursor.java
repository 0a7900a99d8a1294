/* Stand-in for the host application's API (not the real host code): a cursor over query-manager history events. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface QMEventCursor extends AutoCloseable {

    /** Number of events, or -1 when unknown. */
    long getTotalSize();

    /** Moves to the zero-based position. */
    void scroll(int position, DBRProgressMonitor monitor) throws DBException;

    boolean hasNextEvent(DBRProgressMonitor monitor) throws DBException;

    QMMetaEventEntity nextEvent(DBRProgressMonitor monitor) throws DBException;

    @Override
    void close();
}
