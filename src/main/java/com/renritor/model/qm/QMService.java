/*
 * Query manager contract that adds session handling, per-session query filter history and its
 * changes, internal database information and a liveness check to event browsing. The id returned
 * by openSession is what the filter methods take as sessionId, as the tests pass it.
 */
package com.renritor.model.qm;

import java.util.Collection;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPConnectionInformation;
import org.jkiss.dbeaver.model.qm.QMEventBrowser;
import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;

/**
 * Query manager service: history browsing, sessions and query filters.
 */
public interface QMService extends QMEventBrowser {

    String openSession(QMSessionInfo sessionInfo) throws DBException;

    /**
     * Unlike its neighbours, this declares no checked exception.
     */
    void closeSession(String appSessionId);

    Collection<QMQueryFilter> getQueryFilterHistory(String sessionId, String query) throws DBException;

    void saveQueryFilterValue(String sessionId, QMQueryFilter queryFilter) throws DBException;

    void deleteQueryFilterValue(String sessionId, QMQueryFilter queryFilter) throws DBException;

    void useQueryFilter(String sessionId, QMQueryFilter queryFilter) throws DBException;

    DBPConnectionInformation getInternalDatabaseInformation();

    String ping();
}
