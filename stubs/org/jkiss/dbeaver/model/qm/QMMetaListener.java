/* Stand-in for the host application's API (not the real host code): receives batches of query-manager events. */
package org.jkiss.dbeaver.model.qm;

import java.util.List;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface QMMetaListener {

    void metaInfoChanged(DBRProgressMonitor monitor, List<QMMetaEvent> events);

    void dispose();
}
