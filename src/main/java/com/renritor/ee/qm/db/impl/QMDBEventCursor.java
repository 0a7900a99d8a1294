/*
 * Reads stored query-manager events back out of the database through one scrollable JDBC result
 * set and hands them out one at a time as meta event entities. The constructor turns the admin
 * criteria into a parameterized WHERE clause through buildFilter and QMDBEventCursorFilter. It
 * then adds an ORDER BY from buildOrder and a dialect offset/limit clause, and runs the query on a
 * connection it obtains and then owns. hasNextEvent and nextEvent share the nextEvent/hasNext pair
 * as a one-row look-ahead filled by fetchNext. fetchNext maps each row to a connection or
 * statement-execute object and skips rows the optional in-memory filter rejects. close releases
 * the result set, statement and connection.
 */
package com.renritor.ee.qm.db.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMEventFilter;
import org.jkiss.dbeaver.model.qm.QMMetaEventEntity;
import org.jkiss.dbeaver.model.qm.QMObjectType;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.filters.QMAdminEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMDateRange;
import org.jkiss.dbeaver.model.qm.filters.QMEventCriteria;
import org.jkiss.dbeaver.model.qm.filters.QMEventStatus;
import org.jkiss.dbeaver.model.qm.filters.QMSortField;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMetaObjectType;
import org.jkiss.dbeaver.model.rm.RMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.ArrayUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.IOUtils;

/**
 * Event cursor over query manager events stored in the database
 */
class QMDBEventCursor implements QMEventCursor {

    private static final Log log = Log.getLog(QMDBEventCursor.class);

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Passed to setMaxRows, so one cursor reads at most 2000 rows whatever limit the offset/limit
     * clause asks for.
     */
    public static final int EVENTS_MAX_SIZE = 2000;

    /**
     * Row offset used for the next offset/limit clause; generateLimitQueryPart reads it and then
     * advances it by the fetch size, so the one call in the constructor uses offset 0.
     */
    private int currentOffset = 0;

    private PreparedStatement eventStat;
    private final ResultSet eventResults;
    private final Connection dbConnection;

    /**
     * Look-ahead state shared by hasNextEvent, nextEvent and fetchNext: hasNext null means no row
     * has been read since the last nextEvent, TRUE means a row was read into nextEvent, FALSE
     * means the result set is exhausted.
     */
    private QMMetaEventEntity nextEvent;
    private Boolean hasNext;
    private final QMEventFilter filter;
    private final QMEmbeddedService qmEmbeddedService;
    private final QMAdminEventCriteria adminCriteria;
    private final QMDBModel qmdbModel;

    public QMDBEventCursor(QMEmbeddedService qmEmbeddedService, QMAdminEventCriteria adminCriteria, QMEventFilter filter, QMDBModel qmdbModel) throws DBException, SQLException {
        this.filter = filter;
        this.qmEmbeddedService = qmEmbeddedService;
        this.qmdbModel = qmdbModel;

        // The connection comes from the singleton model instance, not from the qmdbModel argument;
        // from here on the cursor owns it and closes it either in close() or in the catch block
        // below.
        this.dbConnection = QMDBModel.getInstance().getDatabaseConnection();
        this.adminCriteria = adminCriteria;
        QMEventCriteria criteria = adminCriteria.getCriteria();

        try {
            String searchString = criteria.getSearchString();
            if (!CommonUtils.isEmpty(searchString)) {
                // The escaped, lower-cased string only feeds the log message and the choice of
                // FROM clause below; buildFilter reads the search string from the criteria again
                // and binds it as a parameter.
                searchString = searchString.replace("'", "''").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
                log.debug("Searching event history for '" + searchString + "'");
            } else {
                log.debug("Loading event history");
            }

            QMDBEventCursorFilter sqlFilter = buildFilter(criteria);

            StringBuilder whereStatementBuilder = new StringBuilder();
            String orderBy = buildOrder(criteria);

            // The datasource table is joined only when a driver filter or a driver sort is
            // requested, which are the only cases where buildFilter or buildOrder refer to
            // d.DRIVER.
            String qmDatasourceJoin = criteria.hasDriverIds() || criteria.getSortField() == QMSortField.DRIVER ?
                "JOIN {table_prefix}QM_DATASOURCE d ON d.DATASOURCE_ID = c.DATASOURCE_ID\n" :
                "";
            // The column order here must match the positional reads in fetchNext, which read these
            // 22 columns by index starting at 1 in exactly this order.
            StringBuilder sqlBuilder = new StringBuilder("SELECT \n" +
                "e.CONNECTION_ID,e.EVENT_ACTION,e.EVENT_TYPE,e.EVENT_TIME,\n" +
                "c.PROJECT_ID,c.DATASOURCE_ID,c.INSTANCE_ID,c.CONTEXT_NAME,\n" +
                "s.STATEMENT_PURPOSE,s.ROW_COUNT,s.ERROR_CODE,s.ERROR_MESSAGE,s.EXECUTE_TIME,s.FETCH_TIME,\n" +
                "q.QUERY_TEXT, e.EVENT_ID, u.USER_NAME, u.DOMAIN_NAME, us.APP_SESSION_ID, us.USER_IP, s.QUERY_SCHEMA,\n" +
                "s.QUERY_CATALOG\n");

            // Without a search string the query starts from events and outer-joins statements and
            // queries, so events without a statement row such as connection events can be
            // returned; with a search string it starts from queries with inner joins, so only
            // events that have query text can match the LIKE condition.
            if (CommonUtils.isEmpty(searchString)) {
                sqlBuilder.append("FROM {table_prefix}QM_EVENT e\n")
                    .append("LEFT JOIN {table_prefix}QM_CONNECTION c ON c.CONNECTION_ID = e.CONNECTION_ID \n")
                    .append("JOIN {table_prefix}QM_DBEAVER_PROJECT p ON p.PROJECT_ID = c.PROJECT_ID \n")
                    .append(qmDatasourceJoin)
                    .append("LEFT JOIN {table_prefix}QM_USER_SESSION us ON us.SESSION_ID = c.SESSION_ID\n")
                    .append("LEFT JOIN {table_prefix}QM_USER u ON u.USER_ID = us.USER_ID\n")
                    .append("LEFT OUTER JOIN {table_prefix}QM_STATEMENT s ON s.STATEMENT_ID = e.EVENT_ID\n")
                    .append("LEFT OUTER JOIN {table_prefix}QM_QUERY q ON q.QUERY_ID = s.QUERY_ID\n");
            } else {
                sqlBuilder.append("FROM {table_prefix}QM_QUERY q\n")
                    .append("JOIN {table_prefix}QM_STATEMENT s ON s.QUERY_ID = q.QUERY_ID\n")
                    .append("JOIN {table_prefix}QM_EVENT e ON e.EVENT_ID = s.STATEMENT_ID \n")
                    .append("JOIN {table_prefix}QM_CONNECTION c ON c.CONNECTION_ID = e.CONNECTION_ID\n")
                    .append("JOIN {table_prefix}QM_DBEAVER_PROJECT p ON p.PROJECT_ID = c.PROJECT_ID\n")
                    .append(qmDatasourceJoin)
                    .append("LEFT JOIN {table_prefix}QM_USER_SESSION us ON us.SESSION_ID = c.SESSION_ID\n")
                    .append("LEFT JOIN {table_prefix}QM_USER u ON u.USER_ID = us.USER_ID\n");
            }
            // An empty SQL part means there are no conditions and no WHERE is written; an invalid
            // filter yields "1<>1", so the query returns no rows.
            if (CommonUtils.isNotEmpty(sqlFilter.getSqlPart())) {
                whereStatementBuilder
                    .append("WHERE ").append(sqlFilter.getSqlPart()).append("\n");
            }
            sqlBuilder
                .append(whereStatementBuilder)
                .append(orderBy)
                .append(" ").append(generateLimitQueryPart());

            // A scroll-insensitive result set is requested because scroll() jumps to arbitrary
            // rows with absolute().
            eventStat = dbConnection.prepareStatement(sqlBuilder.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Parameters are bound in the order the filter collected them, which is the order of
            // the ? marks in its SQL part.
            int index = 1;
            for (Object param : sqlFilter.getParameters()) {
                eventStat.setObject(index++, param);
            }
            eventStat.setFetchSize(200);
            eventStat.setMaxRows(EVENTS_MAX_SIZE);

            eventResults = eventStat.executeQuery();
        } catch (SQLException e) {
            // On failure the statement and the connection are closed here because no cursor object
            // will exist to close them.
            if (eventStat != null) {
                // The statement may still be null if prepareStatement itself failed.
                IOUtils.close(eventStat);
            }
            IOUtils.close(dbConnection);
            // Rethrown after cleanup so the caller sees the original failure.
            throw e;
        }
    }

    /**
     * Asks the dialect for fetchSize + 1 rows starting at currentOffset and then advances the
     * offset by fetchSize; for example with a fetch size of 100 the first call uses offset 0 and
     * limit 101 and leaves currentOffset at 100.
     */
    private String generateLimitQueryPart() {
        int fetchSize = adminCriteria.getCriteria().getFetchingSize();
        String limit = qmdbModel.getDialect().getOffsetLimitQueryPart(currentOffset, fetchSize + 1);
        currentOffset += fetchSize;
        return limit;
    }

    /**
     * Every sort except DATE appends e.EVENT_ID DESC as a tie-breaker, so rows with the same user,
     * driver or text keep a fixed order; for example USER descending gives "ORDER BY u.USER_NAME
     * DESC, e.EVENT_ID DESC", while DATE ascending gives "ORDER BY e.EVENT_ID ASC", ordering by
     * event id alone.
     */
    private String buildOrder(QMEventCriteria criteria) {
        StringBuilder orderByBuilder = new StringBuilder();
        orderByBuilder.append("ORDER BY ");
        String eventIdColumn = "e.EVENT_ID";
        String desc = " DESC";
        String direction = criteria.isDesc() ? desc : " ASC";

        // The tie-breaker is always descending, even when the main direction is ASC.
        String directionAndOrderByEventId = direction + ", " + eventIdColumn + desc;
        switch (criteria.getSortField()) {
            case USER:
                orderByBuilder
                    .append("u.USER_NAME")
                    .append(directionAndOrderByEventId);
                break;
            case DRIVER:
                orderByBuilder
                    .append("d.DRIVER")
                    .append(directionAndOrderByEventId);
                break;
            case QUERY_TEXT:
                orderByBuilder.append(qmdbModel.getDialect().toSortableTextColumn("q.QUERY_TEXT"))
                    .append(directionAndOrderByEventId);
                break;
            case DATE:
                orderByBuilder.append(eventIdColumn).append(direction);
                break;
        }

        return orderByBuilder.toString();
    }

    /**
     * Type conditions go into the OR list and every other criterion into the AND list, which
     * build() renders as (OR part) AND (AND part); each branch that marks the builder invalid
     * returns at once with a filter that matches no rows.
     */
    private QMDBEventCursorFilter buildFilter(QMEventCriteria criteria) throws SQLException {
        QMDBEventCursorFilter.Builder builder = QMDBEventCursorFilter.builder();
        if (ArrayUtils.isEmpty(criteria.getObjectTypes())) {
            // No object types selected, nothing matches
            builder.setValid(false);
            return builder.build();
        }

        List<ConditionPart> andConditions = builder.getAndConditions();
        List<ConditionPart> orConditions = builder.getOrConditions();

        // When query types are selected together with the query object type, query events are
        // filtered by statement purpose rather than by event type.
        boolean hasQueryFilter = criteria.hasObjectType(QMObjectType.query) && !ArrayUtils.isEmpty(criteria.getQueryTypes());

        if (criteria.hasObjectTypes() || hasQueryFilter) {
            // With query types selected, query events match by their purpose instead of their type
            List<Integer> typeIds = Arrays.stream(criteria.getObjectTypes())
                .filter(t -> !hasQueryFilter || t != QMObjectType.query)
                .flatMap(t -> t.getTypes().stream().map(QMMetaObjectType::getId))
                .collect(Collectors.toList());
            // An empty id list without a purpose filter means every selected type was excluded;
            // with a purpose filter the STATEMENT_PURPOSE condition below still gives the OR group
            // a member.
            if (typeIds.isEmpty() && !hasQueryFilter) {
                // No types to filter, everything has been excluded
                builder.setValid(false);
                return builder.build();
            }
            if (!typeIds.isEmpty()) {
                orConditions.add(in("EVENT_TYPE", typeIds));
            }
        }

        if (hasQueryFilter) {
            List<Integer> queryTypeIds = Arrays.stream(criteria.getQueryTypes())
                .map(DBCExecutionPurpose::getId)
                .collect(Collectors.toList());
            orConditions.add(in("STATEMENT_PURPOSE", queryTypeIds));
        }

        String searchString = criteria.getSearchString();
        if (CommonUtils.isNotEmpty(searchString)) {
            // The search text is upper-cased and wrapped in % on both sides, so it matches
            // anywhere in the upper-cased query text; for example "select" binds "%SELECT%". Being
            // a bound parameter it needs no quote escaping, but % and _ inside it still act as
            // LIKE wildcards.
            andConditions.add(new ConditionPart("UPPER(q.QUERY_TEXT) LIKE ?", "%" + searchString.toUpperCase() + "%"));
        } else if (criteria.isSkipEmptyQueries()) {
            // Keeps rows that have query text plus rows of event type 1, which fetchNext builds as
            // connection events; the 1 is bound as the parameter.
            andConditions.add(new ConditionPart("(q.QUERY_TEXT IS NOT NULL or e.EVENT_TYPE = ?)", 1));
        }

        if (adminCriteria.hasUsers()) {
            // User names are first resolved to ids with a separate query on the same connection.
            Set<Long> userIds = getCriteriaUserIds(adminCriteria.getUsers());
            if (userIds.isEmpty()) {
                // None of the users has a row, nothing matches
                builder.setValid(false);
                return builder.build();
            }
            // This is an AND condition, so only the resolved ids match.
            andConditions.add(in("e.USER_ID", userIds));
        }

        if (!CommonUtils.isEmpty(adminCriteria.getIpAddresses())) {
            andConditions.add(in("us.USER_IP", adminCriteria.getIpAddresses()));
        }

        if (criteria.hasSessionId()) {
            andConditions.add(new ConditionPart(
                "c.SESSION_ID = ?",
                criteria.getSessionId()
            ));
        }

        if (criteria.hasDriverIds()) {
            andConditions.add(in("d.DRIVER", criteria.getDriverIds()));
        }

        if (criteria.hasLastEventId()) {
            andConditions.add(new ConditionPart(
                "e.EVENT_ID > ?",
                criteria.getLastEventId()
            ));
        }

        if (criteria.hasProjectIds()) {
            // Both the given ids and the project names resolved from them are matched against
            // PROJECT_NAME; an id whose name cannot be resolved is logged and only the id itself
            // is used.
            Set<String> projects = new HashSet<>(criteria.getProjectIds());
            for (String projectId : criteria.getProjectIds()) {
                try {
                    projects.add(RMUtils.getProjectName(projectId));
                } catch (DBException e) {
                    log.error("Cannot get project name from " + projectId);
                }
            }
            andConditions.add(in("p.PROJECT_NAME", projects));
        }

        if (criteria.hasEventStatuses()) {
            // Each status becomes an error-message test and any other status becomes FALSE, joined
            // with OR in parentheses; for example {FAILED, SUCCESS} gives "(s.ERROR_MESSAGE IS NOT
            // NULL OR s.ERROR_MESSAGE IS NULL)". The null parameter value makes collectCondition
            // add no bind value.
            Set<QMEventStatus> statuses = criteria.getEventStatuses();
            StringBuilder statusFilterWhere = new StringBuilder();
            statusFilterWhere.append("(");
            String statusCondition = statuses.stream().map(status -> {
                    String s;
                    switch (status) {
                        case FAILED -> s = "s.ERROR_MESSAGE IS NOT NULL";
                        case SUCCESS -> s = "s.ERROR_MESSAGE IS NULL";
                        default -> s = "FALSE";
                    }
                    return s;
                })
                .collect(Collectors.joining(" OR "));
            statusFilterWhere.append(statusCondition);
            statusFilterWhere.append(")");
            andConditions.add(new ConditionPart(statusFilterWhere.toString(), null));
        }

        // Both bounds are exclusive; a range with only a start gives "(e.EVENT_TIME > ?)" with one
        // timestamp, and a range with both ends gives "(e.EVENT_TIME > ? AND e.EVENT_TIME < ?)"
        // with the start bound first.
        if (criteria.getDateRange() != null) {
            QMDateRange dateRange = criteria.getDateRange();
            StringBuilder dateRangeFilterWhere = new StringBuilder();
            List<Timestamp> dateRangeBounds = new ArrayList<>();
            dateRangeFilterWhere.append("(");
            if (dateRange.getFrom() != null) {
                dateRangeFilterWhere.append("e.EVENT_TIME > ?");
                dateRangeBounds.add(Timestamp.valueOf(dateRange.getFrom()));
            }
            if (dateRange.getTo() != null) {
                if (dateRange.getFrom() != null) {
                    dateRangeFilterWhere.append(" AND ");
                }
                dateRangeFilterWhere.append("e.EVENT_TIME < ?");
                dateRangeBounds.add(Timestamp.valueOf(dateRange.getTo()));
            }
            dateRangeFilterWhere.append(")");
            // The list is passed as a collection, so collectCondition binds each timestamp
            // separately and in the order of the ? marks.
            andConditions.add(new ConditionPart(dateRangeFilterWhere.toString(), dateRangeBounds));
        }

        if (!CommonUtils.isEmpty(criteria.getDataSourceIds())) {
            andConditions.add(in("c.DATASOURCE_ID", criteria.getDataSourceIds()));
        }

        if (!CommonUtils.isEmpty(criteria.getSchemas())) {
            andConditions.add(in("s.QUERY_SCHEMA", criteria.getSchemas()));
        }

        if (!CommonUtils.isEmpty(criteria.getCatalogs())) {
            andConditions.add(in("s.QUERY_CATALOG", criteria.getCatalogs()));
        }

        return builder.build();
    }

    /**
     * Builds one ? per user name and binds the names in set iteration order; names with no row add
     * nothing, and the result is a set, so repeated ids collapse into one.
     */
    private Set<Long> getCriteriaUserIds(Set<String> users) throws SQLException {
        Set<Long> result = new HashSet<>();
        String sql = "SELECT USER_ID FROM {table_prefix}QM_USER WHERE USER_NAME IN (" + String.join(",", Collections.nCopies(users.size(), "?")) + ")";
        try (PreparedStatement dbStat = dbConnection.prepareStatement(sql)) {
            int index = 1;
            for (String user : users) {
                dbStat.setString(index++, user);
            }
            try (ResultSet dbResult = dbStat.executeQuery()) {
                while (dbResult.next()) {
                    result.add(dbResult.getLong(1));
                }
            }
        }
        return result;
    }

    /**
     * Builds one ? per value and passes the values as a collection, so each one becomes its own
     * bind parameter; for example two datasource ids give "c.DATASOURCE_ID IN (?,?)".
     */
    private static ConditionPart in(String columnName, Collection<?> values) {
        return new ConditionPart(
            columnName + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")",
            values
        );
    }

    @Override
    public long getTotalSize() {
        // The cursor does not count matching rows, so -1 is returned as the total.
        return -1;
    }

    @Override
    public void scroll(int position, DBRProgressMonitor monitor) throws DBException {
        try {
            // JDBC row numbers start at 1, so position 0 moves to the first row.
            eventResults.absolute(position + 1);
        } catch (SQLException e) {
            throw new DBException("Error scrolling cursor", e);
        }
    }

    @Override
    public boolean hasNextEvent(DBRProgressMonitor monitor) throws DBException {
        // Repeated calls without nextEvent do not advance the result set, because fetchNext
        // returns early once hasNext or nextEvent is set.
        fetchNext();
        return hasNext != null && hasNext;
    }

    @Override
    public QMMetaEventEntity nextEvent(DBRProgressMonitor monitor) throws DBException {
        // The finally block clears both look-ahead fields, so the following hasNextEvent or
        // nextEvent call reads a new row.
        try {
            if (nextEvent != null) {
                return nextEvent;
            }
            fetchNext();
            return nextEvent;
        } finally {
            // Reset previous data
            hasNext = null;
            nextEvent = null;
        }
    }

    /**
     * Returns at once while a row is buffered or the last read result is still recorded; otherwise
     * it reads rows until one passes the filter or the result set ends.
     */
    private void fetchNext() throws DBException {
        if (nextEvent != null) {
            return;
        }
        if (hasNext != null) {
            return;
        }
        // A row the filter rejects is overwritten by the next one; with no filter the first row
        // read is kept.
        do {
            try {
                hasNext = eventResults.next();
            } catch (SQLException e) {
                throw new DBException("Error fetching cursor", e);
            }
            if (!hasNext) {
                return;
            }
            // The reads are positional and must follow the SELECT list order built in the
            // constructor.
            int i = 1;
            long connectionId = JDBCUtils.safeGetLong(eventResults, i++);
            int eventAction = JDBCUtils.safeGetInt(eventResults, i++);
            int eventType = JDBCUtils.safeGetInt(eventResults, i++);
            Date eventTime = JDBCUtils.safeGetTimestamp(eventResults, i++);
            long projectId = JDBCUtils.safeGetLong(eventResults, i++);
            String containerId = JDBCUtils.safeGetString(eventResults, i++);
            String instanceId = JDBCUtils.safeGetString(eventResults, i++);
            String contextName = JDBCUtils.safeGetString(eventResults, i++);
            int statementPurpose = JDBCUtils.safeGetInt(eventResults, i++);
            long rowCount = JDBCUtils.safeGetLong(eventResults, i++);
            int errorCode = JDBCUtils.safeGetInt(eventResults, i++);
            String errorMessage = JDBCUtils.safeGetString(eventResults, i++);
            int execTime = JDBCUtils.safeGetInt(eventResults, i++);
            int fetchTime = JDBCUtils.safeGetInt(eventResults, i++);
            String queryText = JDBCUtils.safeGetString(eventResults, i++);
            long eventId = JDBCUtils.safeGetLong(eventResults, i++);
            String userName = JDBCUtils.safeGetString(eventResults, i++);
            String domainName = JDBCUtils.safeGetString(eventResults, i++);
            String appSessionId = JDBCUtils.safeGetString(eventResults, i++);
            String userIp = JDBCUtils.safeGetString(eventResults, i++);
            String schema = JDBCUtils.safeGetString(eventResults, i++);
            String catalog = JDBCUtils.safeGetString(eventResults, i++);

            // A missing event time becomes 0, and every derived start and end time is computed
            // from this value.
            long eventStart = eventTime == null ? 0 : eventTime.getTime();
            QMMObject object;
            if (instanceId == null) {
                instanceId = "";
            }
            // Connection info is resolved per row through the embedded service, using this
            // cursor's own connection.
            QMMConnectionInfo connectionInfo = qmEmbeddedService.getConnectionInfo(dbConnection, projectId, connectionId, containerId, instanceId, contextName, eventStart);
            QMEventAction action = QMEventAction.getById(eventAction);
            // Event type 1 is treated as a connection event: BEGIN and END set the open or close
            // time to the event time. Any other type becomes a statement execution whose end is
            // eventStart + execTime and whose fetch ends at eventStart + fetchTime; for example an
            // event at 1000 ms with an execute time of 50 ends at 1050.
            if (eventType == 1) {
                if (action == QMEventAction.BEGIN) {
                    connectionInfo.setOpenTime(eventStart);
                } else if (action == QMEventAction.END) {
                    connectionInfo.setCloseTime(eventStart);
                }
                object = connectionInfo;
            } else {
                QMMStatementInfo stmt = new QMMStatementInfo(eventStart, eventStart + execTime, connectionInfo, DBCExecutionPurpose.getById(statementPurpose));
                object = new QMMStatementExecuteInfo(
                    eventStart, eventStart + execTime, stmt,
                    queryText, rowCount, errorCode, errorMessage,
                    eventStart,
                    eventStart + fetchTime,
                    false,
                    schema,
                    catalog);
            }

            // Session info is attached only when the row has a user name; the domain and IP may
            // still be null.
            QMSessionInfo qmSessionInfo = userName == null ? null : new QMSessionInfo(
                userName,
                domainName,
                userIp
            );
            nextEvent = new QMMetaEventEntity(
                object,
                action,
                eventId,
                appSessionId,
                qmSessionInfo
            );
        } while (filter != null && !filter.accept(nextEvent));
    }

    @Override
    public void close() {
        // Resources are released in reverse order of creation: result set, then statement, then
        // connection.
        if (eventResults != null) {
            IOUtils.close(eventResults);
        }
        if (eventStat != null) {
            IOUtils.close(eventStat);
        }
        try {
            // The connection is closed only if it is still open; a failure here is logged rather
            // than thrown, so close() itself does not fail.
            if (dbConnection != null && !dbConnection.isClosed()) {
                dbConnection.close();
            }
        } catch (SQLException e) {
            log.error("Error closing cursor", e);
        }
    }

}
