/*
 * Contract for running a maintenance action under a lock; both the lock holder and the action may
 * fail with DBException.
 */
package com.renritor.ee.qm.db.model;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;

/**
 * Runs maintenance actions while holding a lock.
 */
public interface MaintenanceLock {

    void runWithLock(@NotNull MaintenanceRunnable action) throws DBException;

    @FunctionalInterface
    interface MaintenanceRunnable {
        void run() throws DBException;
    }
}
