/*
 * Once a day, flags AI conversations whose last message is older than the configured number of
 * days as deleted, then removes the image files of every flagged conversation. Flagging and
 * reading the flagged IDs share one transaction, and files are deleted only after that commit
 * succeeds.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.QMDBConstants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.impl.jdbc.exec.JDBCTransaction;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.PeriodicJob;
import org.jkiss.utils.CommonUtils;

/**
 * Job for deleting old AI conversations
 */
public class QMDBAIConversationTtlJob extends PeriodicJob {

    private static final Log log = Log.getLog(QMDBAIConversationTtlJob.class);
    private final QMDBModel qmdbModel;

    public QMDBAIConversationTtlJob(
        @NotNull DBPPlatform platform,
        @NotNull QMDBModel qmdbModel) {
        super("QMDB AI conversation TTL cleanup", platform, Duration.ofDays(1));
        this.qmdbModel = qmdbModel;
    }

    @Override
    protected void doJob(@NotNull DBRProgressMonitor monitor) {
        if (!qmdbModel.isInitialized()) {
            return;
        }

        // The preference is read as text and converted with DEFAULT_AI_CONVERSATION_TTL_DAYS as
        // the fallback; zero or negative values skip the run with a warning.
        int ttl = CommonUtils.toInt(platform.getPreferenceStore().getString(QMDBConstants.PROP_AI_CONVERSATION_TTL_DAYS),
            QMDBConstants.DEFAULT_AI_CONVERSATION_TTL_DAYS);
        if (ttl <= 0) {
            log.warn("Invalid AI conversation TTL value: " + ttl + ", value must be greater than 0, skipping cleanup");
            return;
        }

        QMChatImageArtifacts artifacts = qmdbModel.getAIChatImageArtifacts();
        List<String> deletedConversationIds;
        try (Connection dbCon = qmdbModel.getDatabaseConnection()) {
            try (JDBCTransaction txn = new JDBCTransaction(dbCon)) {
                // The cutoff is the current instant minus ttl days; with ttl 7, a conversation
                // last active 8 days ago is flagged and one active 6 days ago is not.
                var maxDataTime = Timestamp.from(Instant.now().minus(Duration.ofDays(ttl)));

                monitor.subTask("Mark AI conversations for deletion");
                // Rows are only flagged here; QMDBCleanupJob later deletes flagged conversations
                // and their messages.
                String markDeletedQuery = "UPDATE {table_prefix}QM_AI_CONVERSATION SET IS_DELETED = ?\n" +
                    "WHERE LAST_MESSAGE_AT < ? AND IS_DELETED = ?\n";

                try (PreparedStatement dbStat = dbCon.prepareStatement(markDeletedQuery)) {
                    dbStat.setString(1, QMEmbeddedService.BOOL_YES);
                    dbStat.setTimestamp(2, maxDataTime);
                    dbStat.setString(3, QMEmbeddedService.BOOL_NO);
                    dbStat.execute();
                }
                // Returns every flagged conversation, including ones flagged on earlier runs, so
                // their files are tried again each day.
                deletedConversationIds = QMChatImageArtifacts.findDeletedConversations(dbCon);

                txn.commit();
            }
        } catch (Exception e) {
            // On any database failure the job logs and returns without deleting files.
            log.error("Error cleaning up QM database", e);
            return;
        }
        if (artifacts != null) {
            deletedConversationIds.forEach(artifacts::deleteConversation);
        }
    }
}
