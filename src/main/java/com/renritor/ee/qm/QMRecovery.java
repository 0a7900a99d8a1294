/*
 * Repairs an unavailable query manager: canRecover tells whether an error is handled, and recover
 * attempts the repair, reporting failure as DBException.
 */
package com.renritor.ee.qm;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.qm.QMUnavailableException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface QMRecovery {
    
    boolean canRecover(@NotNull QMUnavailableException error);
    
    void recover(@NotNull DBRProgressMonitor monitor, @NotNull QMUnavailableException error) throws DBException;
    
}
