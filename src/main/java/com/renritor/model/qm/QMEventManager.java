/*
 * Contract for persisting a batch of query manager meta events, letting both checked exception
 * types escape.
 */
package com.renritor.model.qm;

import java.sql.SQLException;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;

/**
 * Persists query manager events.
 */
public interface QMEventManager {

    void saveEvents(List<QMMetaEvent> events) throws DBException, SQLException;
}
