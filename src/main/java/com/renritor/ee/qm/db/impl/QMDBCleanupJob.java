/*
 * Once a day, when cleanup is enabled, deletes query manager history older than the configured
 * number of days: finished task runs, statements and events, then queries and query filters no
 * longer used by any statement, and finally AI conversations flagged as deleted with their
 * messages and context history. All deletions run in one transaction on one connection, and image
 * files of flagged conversations are removed only after it commits.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.QMDBConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.impl.jdbc.exec.JDBCTransaction;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.PeriodicJob;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;

/**
 * Job for clearing QM DB
 */
public class QMDBCleanupJob extends PeriodicJob {

    private static final Log log = Log.getLog(QMDBCleanupJob.class);
    private final QMDBModel qmdbModel;

    public QMDBCleanupJob(
        @NotNull DBPPlatform platform,
        @NotNull QMDBModel qmdbModel) {
        super("QMDB data cleanup", platform, Duration.ofDays(1));
        this.qmdbModel = qmdbModel;
    }

    @Override
    protected void doJob(@NotNull DBRProgressMonitor monitor) {
        if (!qmdbModel.isInitialized()) {
            return;
        }
        if (!platform.getPreferenceStore().getBoolean(QMDBConstants.PROP_CLEANUP_ENABLED)) {
            log.trace("QM database cleanup is not enabled, skipping cleanup");
            return;
        }
        // Zero or negative day counts skip the run and are logged at debug level.
        int daysToStore = platform.getPreferenceStore().getInt(QMDBConstants.PROP_STORY_HISTORY_DAYS);
        if (daysToStore <= 0) {
            log.debug("Invalid days to store history value: " + daysToStore + ", value must be greater than 0, skipping cleanup");
            return;
        }

        List<String> deletedConversationIds;
        try (Connection dbCon = qmdbModel.getDatabaseConnection()) {
            try (JDBCTransaction txn = new JDBCTransaction(dbCon)) {
                // The cutoff is local wall-clock time minus daysToStore; with 30 days, a task run
                // that finished 31 days ago is deleted and one from 29 days ago is kept.
                var maxDataTime = Timestamp.valueOf(LocalDateTime.now().minusDays(daysToStore));

                monitor.subTask("Delete completed task runs");
                try (PreparedStatement dbStat = dbCon.prepareStatement(
                    "DELETE FROM {table_prefix}QM_TASK_RUN WHERE WORKSPACE_ID = ? AND RUN_STATUS <> ? AND FINISH_TIME < ?")
                ) {
                    // Only this workspace's task runs are deleted, and RUNNING ones are kept
                    // whatever their age. FINISH_TIME is compared as epoch milliseconds, unlike
                    // the timestamp columns below.
                    dbStat.setLong(1, qmdbModel.getWorkspaceId());
                    dbStat.setString(2, DBTTaskRunRecord.Status.RUNNING.name());
                    dbStat.setLong(3, maxDataTime.getTime());
                    dbStat.executeUpdate();
                }

                monitor.subTask("Delete statements");
                // Statements are deleted before events because their IDs are selected from the
                // events that are about to go; in the reverse order no event IDs would match and
                // the statements would remain.
                String deleteStatementQuery = "DELETE FROM {table_prefix}QM_STATEMENT WHERE STATEMENT_ID IN " +
                    "(SELECT EVENT_ID FROM {table_prefix}QM_EVENT e WHERE e.EVENT_TIME < ?)";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteStatementQuery)) {
                    dbStat.setTimestamp(1, maxDataTime);
                    dbStat.execute();
                }

                monitor.subTask("Delete events");
                String deleteEventsQuery = "DELETE FROM {table_prefix}QM_EVENT WHERE EVENT_TIME < ?";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteEventsQuery)) {
                    dbStat.setTimestamp(1, maxDataTime);
                    dbStat.execute();
                }

                monitor.subTask("Delete unused query filters");
                // Filters and queries are pruned after statements, so those left unused by the
                // statement deletion above are removed in the same run.
                String deleteQueryFiltersQuery = "DELETE FROM {table_prefix}QM_QUERY_FILTER WHERE QUERY_ID NOT IN " +
                    "(SELECT QUERY_ID FROM {table_prefix}QM_STATEMENT)";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteQueryFiltersQuery)) {
                    dbStat.execute();
                }

                monitor.subTask("Delete unused queries");
                String deleteQueriesQuery = "DELETE FROM {table_prefix}QM_QUERY WHERE QUERY_ID NOT IN " +
                    "(SELECT QUERY_ID FROM {table_prefix}QM_STATEMENT)";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteQueriesQuery)) {
                    dbStat.execute();
                }
                // IDs are read before the flagged rows are deleted, since afterwards the table no
                // longer lists them; files are deleted for all flagged IDs, even for rows that
                // survive the age check below.
                deletedConversationIds = QMChatImageArtifacts.findDeletedConversations(dbCon);

                monitor.subTask("Delete dead AI conversation messages");
                // Messages and context history of every flagged conversation are deleted whatever
                // their age, before the conversation rows.
                String deleteDeadAIConversationMessagesQuery = "DELETE FROM {table_prefix}QM_AI_CONVERSATION_MESSAGE WHERE CONVERSATION_ID IN\n" +
                    "(SELECT CONVERSATION_ID FROM {table_prefix}QM_AI_CONVERSATION WHERE IS_DELETED = ?)\n";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteDeadAIConversationMessagesQuery)) {
                    dbStat.setString(1, QMEmbeddedService.BOOL_YES);
                    dbStat.execute();
                }

                monitor.subTask("Delete dead AI conversation context history");
                String deleteDeadAIConversationContextHistoryQuery = "DELETE FROM {table_prefix}QM_AI_CONTEXT_HISTORY WHERE CONVERSATION_ID IN\n" +
                    "(SELECT CONVERSATION_ID FROM {table_prefix}QM_AI_CONVERSATION WHERE IS_DELETED = ?)\n";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteDeadAIConversationContextHistoryQuery)) {
                    dbStat.setString(1, QMEmbeddedService.BOOL_YES);
                    dbStat.execute();
                }

                monitor.subTask("Delete dead AI conversations");
                // A flagged conversation row itself is removed only once its last message is older
                // than the cutoff.
                String deleteDeadAIConversationsQuery = "DELETE FROM {table_prefix}QM_AI_CONVERSATION\n" +
                    "       WHERE IS_DELETED = ? AND LAST_MESSAGE_AT < ?\n";
                try (PreparedStatement dbStat = dbCon.prepareStatement(deleteDeadAIConversationsQuery)) {
                    dbStat.setString(1, QMEmbeddedService.BOOL_YES);
                    dbStat.setTimestamp(2, maxDataTime);
                    dbStat.execute();
                }

                txn.commit();
            }
        } catch (Exception e) {
            // Any failure is logged and the job returns before commit and before touching files.
            log.error("Error cleaning up QM database", e);
            return;
        }

        // The artifact store may be null, in which case no files are deleted.
        QMChatImageArtifacts artifacts = qmdbModel.getAIChatImageArtifacts();
        if (artifacts != null) {
            deletedConversationIds.forEach(artifacts::deleteConversation);
        }
    }
}
