/*
 * Stores query-manager data in an embedded database over JDBC: user sessions, connection lifecycle
 * events, statement executions, query filter history, AI completion history and AI chat
 * conversations with their messages, metrics, context objects and image attachments. Each
 * operation borrows a connection from a lazily fetched QMDBModel instance and resolves the
 * caller's session id to a user through an in-memory session cache backed by QM_USER_SESSION. It
 * then reads or writes the matching rows. Connection, data source, project and session lookups are
 * memoized in per-instance maps, so a row id learned when a connection opens is reused for later
 * events on it. Chat writes run in one JDBC transaction, and image artifact files written during a
 * failed save are deleted again.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.QMIncompatibleDatabaseException;
import com.renritor.ee.qm.QMNewerSchemaException;
import com.renritor.ee.qm.QMRecovery;
import com.renritor.ee.qm.QMRuntimeState;
import com.renritor.ee.qm.db.model.QMDBUtils;
import com.renritor.model.qm.QMEventManager;
import com.renritor.model.qm.QMService;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPConnectionInformation;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.ai.internal.AIChatMessages;
import org.jkiss.dbeaver.model.ai.qm.AIChatStorage;
import org.jkiss.dbeaver.model.ai.qm.QMAIChatMessage;
import org.jkiss.dbeaver.model.ai.qm.QMAIChatRole;
import org.jkiss.dbeaver.model.ai.qm.QMAIContext;
import org.jkiss.dbeaver.model.ai.qm.QMAIContextObject;
import org.jkiss.dbeaver.model.ai.qm.QMAIContextObjectType;
import org.jkiss.dbeaver.model.ai.qm.QMAIConversationHistory;
import org.jkiss.dbeaver.model.ai.qm.QMAIDataSource;
import org.jkiss.dbeaver.model.ai.qm.QMAIMessageMeta;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.impl.jdbc.exec.JDBCTransaction;
import org.jkiss.dbeaver.model.qm.QMDisposable;
import org.jkiss.dbeaver.model.qm.QMEventAction;
import org.jkiss.dbeaver.model.qm.QMEventCursor;
import org.jkiss.dbeaver.model.qm.QMMetaEvent;
import org.jkiss.dbeaver.model.qm.QMQueryFilter;
import org.jkiss.dbeaver.model.qm.QMSessionInfo;
import org.jkiss.dbeaver.model.qm.QMSessionProvider;
import org.jkiss.dbeaver.model.qm.QMTranslationHistoryItem;
import org.jkiss.dbeaver.model.qm.QMUnavailableException;
import org.jkiss.dbeaver.model.qm.filters.QMAdminCursorFilter;
import org.jkiss.dbeaver.model.qm.filters.QMCursorFilter;
import org.jkiss.dbeaver.model.qm.meta.QMMConnectionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMDataSourceConnectErrorInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMDataSourceInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMObject;
import org.jkiss.dbeaver.model.qm.meta.QMMProjectInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementExecuteInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMStatementInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMTransactionSavepointInfo;
import org.jkiss.dbeaver.model.qm.meta.QMMUserInfo;
import org.jkiss.dbeaver.model.rm.RMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.LongKeyMap;

/**
 * One object serves as query-manager service, recovery handler, event sink and AI chat store. All
 * caches below are instance fields, so two instances of this class do not see each other's cached
 * ids.
 */
public class QMEmbeddedService implements QMService, QMRecovery, QMDisposable, QMEventManager, AIChatStorage {
    private static final Log log = Log.getLog(QMEmbeddedService.class);
    
    /**
     * 1000 * 60 * 5 = 300000 milliseconds, i.e. five minutes: the longest tryToGetQmSessionId
     * keeps polling the application for a session id before giving up.
     */
    private static final int QM_SESSION_ID_WAITING_TIME = 1000 * 60 * 5;
    
    /**
     * Single-character flag values written to IS_DELETED and CONNECT_SUCCESS. Readers compare only
     * against BOOL_YES, so any other stored value, including NULL, is read as "no".
     */
    public static final String BOOL_YES = "Y";
    public static final String BOOL_NO = "N";

    // AI chat defines
    public static final int CAPTION_MAX_LENGTH = 100;
    /**
     * Length limits applied with CommonUtils.truncateString before the PROMPT_ID and DATASOURCE_ID
     * columns are written when a conversation row is first inserted. The caption limit above is
     * also applied on rename and on every metadata update.
     */
    public static final int PROMPT_ID_MAX_LENGTH = 32;
    public static final int DATASOURCE_ID_MAX_LENGTH = 100;

    /**
     * Maps the key built by makeConnectionKey to QM_CONNECTION.CONNECTION_ID. An entry is added
     * when a connection row is inserted and removed when that row gets its DISCONNECT_TIME, so a
     * hit means the row is still open as far as this instance knows.
     */
    private final Map<String, Long> connectionMap = new HashMap<>();
    /**
     * DataSourceInfo by container id, used when rebuilding connection info for history reads. A
     * placeholder holding only the id is cached when no QM_DATASOURCE row exists. Entries are not
     * removed anywhere in this class.
     */
    private final Map<String, DataSourceInfo> dataSourceCache = new HashMap<>();
    /**
     * Rebuilt QMMConnectionInfo objects keyed by CONNECTION_ID, filled by getConnectionInfo; the
     * first object built for an id is returned to every later caller.
     */
    private final LongKeyMap<QMMConnectionInfo> connectionCache = new LongKeyMap<>();
    /**
     * QMMProjectInfo keyed by QM_DBEAVER_PROJECT.PROJECT_ID. An empty project info is cached when
     * the row is missing, so a missing project is queried only once.
     */
    private final LongKeyMap<QMMProjectInfo> projectCache = new LongKeyMap<>();
    /**
     * App session id to session record. Being a WeakHashMap, an entry can disappear once its key
     * string is no longer strongly referenced elsewhere; findUserSession then reloads it from
     * QM_USER_SESSION. Every access in this class synchronizes on the map itself.
     */
    private final Map<String, QMDBUserSessionRecord> qmUserSessionCache = new WeakHashMap<>();
    /**
     * Project unique id (QMMProjectInfo.getId) to the numeric project id returned by
     * findOrCreateQMDBeaverProject.
     */
    private final Map<String, Long> projectIdsCache = new HashMap<>();
    /**
     * Set once by getModel; volatile so a value written under the method lock is visible to
     * threads that read the field.
     */
    private volatile QMDBModel qmdbModel;
    
    @Override
    public boolean canRecover(QMUnavailableException exception) {
        // Only incompatible-database failures can be recovered; any other QMUnavailableException
        // makes recover a no-op.
        return exception instanceof QMIncompatibleDatabaseException;
    }
    
    @Override
    public void recover(DBRProgressMonitor monitor, QMUnavailableException exception) throws DBException {
        // Guard so a direct call with an unrecoverable exception does nothing instead of
        // restarting the server.
        if (!canRecover(exception)) {
            return;
        }
        // A newer schema gets its own start path; every other recoverable case restarts the server
        // with a forced database create.
        if (exception instanceof QMNewerSchemaException) {
            getModel().startServerWithNewerSchema(monitor);
        } else {
            getModel().startServerWithForceCreate(monitor);
        }
    }

    // AI chat implementation
    @Override
    public List<QMAIConversationHistory> findConversations(String sessionId) throws DBException {
        // Public lookup always loads image payloads; findConversationSummaries is the variant
        // without them.
        return findConversations(sessionId, true);
    }

    /**
     * Builds the chat list with three queries: conversation rows, then all metrics for those
     * conversations in one IN query, then all messages joined to their conversations. Result order
     * is newest LAST_MESSAGE_AT first, and messages within a conversation are in MESSAGE_ID order
     * because of the ORDER BY of the message query.
     */
    private List<QMAIConversationHistory> findConversations(String sessionId, boolean includeImages) throws DBException {
        try (Connection connection = getModel().getDatabaseConnection()){
            QMMUserInfo userInfo = getUserBySession(sessionId, getModel(), connection);

            // The anonymous user never has stored chats (saveConversation returns early for it),
            // so the queries are skipped.
            if ("@anonymous@".equals(userInfo.userName())) {
                return Collections.emptyList();
            }
            // LinkedHashMap keeps the LAST_MESSAGE_AT DESC order of the first query while giving
            // lookup by id when messages are attached later.
            final Map<String, QMAIConversationHistory> chats = new LinkedHashMap<>();
            try (PreparedStatement dbStat = connection.prepareStatement("""
                  SELECT *
                  FROM {table_prefix}QM_AI_CONVERSATION
                  WHERE USER_ID = ?
                  AND IS_DELETED <> 'Y'
                  ORDER BY LAST_MESSAGE_AT DESC
                """)) {
                dbStat.setLong(1, userInfo.userId());
                try (ResultSet rs = dbStat.executeQuery()) {
                    while (rs.next()) {
                        var conversationHistory = mapRowToChatHistory(rs);
                        // Marks each conversation with whether its messages carry image data or
                        // were read with images left out.
                        conversationHistory.setImagesLoaded(includeImages);
                        chats.put(conversationHistory.getId(),conversationHistory);
                    }
                }
            }
            // Reading conversations metadata
            Map<QMAIMessageKey,List<QMAIMessageMeta>> messageMetaList =
                getConversationHistoryMeta(chats.keySet());
            // For summaries the image columns are replaced by NULL constants with the same names,
            // so mapRowToChatMessage reads IMAGES and IMAGE_ARTIFACTS as null and builds messages
            // without images, while the large columns are not fetched.
            String messageColumns = includeImages
                ? "M.*"
                : """
                M.CONVERSATION_ID,M.MESSAGE_ID,M.CONTENT,M.DISPLAY_MESSAGE,M.MESSAGE_ROLE,
                M.FUNCTION_CALL,M.FUNCTION_RESULT,M.SENT_AT,M.IS_DELETED,NULL AS IMAGES,NULL AS IMAGE_ARTIFACTS
                """;
            // The message-deleted test sits in the ON clause, so a deleted message gets no
            // matching conversation; the WHERE test on C.USER_ID then drops such rows. Only live
            // messages of the user's live conversations come back.
            try (PreparedStatement dbStat = connection.prepareStatement("""
                SELECT %s
                FROM {table_prefix}QM_AI_CONVERSATION C
                RIGHT JOIN {table_prefix}QM_AI_CONVERSATION_MESSAGE M
                    ON M.CONVERSATION_ID = C.CONVERSATION_ID AND M.IS_DELETED <> 'Y'
                WHERE C.USER_ID = ? AND C.IS_DELETED <> 'Y'
                ORDER BY M.CONVERSATION_ID,M.MESSAGE_ID
                """.formatted(messageColumns)))
            {
                dbStat.setLong(1, userInfo.userId());
                try (ResultSet rs = dbStat.executeQuery()) {
                    while (rs.next()) {
                        // A message whose conversation was not loaded by the first query, for
                        // example one created between the two queries, is skipped with a debug
                        // log.
                        String convId = rs.getString("CONVERSATION_ID");
                        QMAIConversationHistory chat = chats.get(convId);
                        if (chat == null) {
                            log.debug("Chat conversation '" + convId + "' not found");
                            continue;
                        }
                        // The metrics list is null when a message has no QM_AI_METRICS rows.
                        chat.getMessages().add(mapRowToChatMessage(
                            rs, messageMetaList.get(new QMAIMessageKey(convId,rs.getInt("MESSAGE_ID"))))
                        );
                    }
                }
            }
            // Copies the values into a new list in the map's insertion order.
            return new ArrayList<>(chats.values());
        } catch (SQLException e) {
            throw new DBException("Error loading AI chat history", e);
        }
    }

    @Override
    public List<QMAIConversationHistory> findConversationSummaries(String sessionId) throws DBException {
        // Same as findConversations but message image columns are not read; images can be fetched
        // later per conversation.
        return findConversations(sessionId, false);
    }

    /**
     * Returns image attachments by message id for one conversation of the session's user. Inline
     * JSON is decoded while reading rows; artifact references are collected and loaded from the
     * artifact store after the database connection is closed. Messages whose images cannot be read
     * are left out of the map and trigger one warning notification.
     */
    @Override
    public Map<Integer, List<AIImageAttachment>> findConversationImages(String sessionId, UUID conversationId)
        throws DBException
    {
        Map<Integer, String> references = new LinkedHashMap<>();
        Map<Integer, List<AIImageAttachment>> images = new LinkedHashMap<>();
        // Stays true only if every message's images were read; any unreadable inline JSON, missing
        // artifact store or partly loaded artifact batch clears it.
        boolean complete = true;
        try (Connection connection = getModel().getDatabaseConnection()) {
            QMMUserInfo userInfo = getUserBySession(sessionId, getModel(), connection);
            if ("@anonymous@".equals(userInfo.userName())) {
                return Map.of();
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                SELECT M.MESSAGE_ID,M.IMAGES,M.IMAGE_ARTIFACTS
                FROM {table_prefix}QM_AI_CONVERSATION_MESSAGE M
                JOIN {table_prefix}QM_AI_CONVERSATION C ON C.CONVERSATION_ID=M.CONVERSATION_ID
                WHERE C.USER_ID=? AND C.CONVERSATION_ID=? AND C.IS_DELETED<>'Y'
                    AND M.IS_DELETED<>'Y' AND (M.IMAGES IS NOT NULL OR M.IMAGE_ARTIFACTS IS NOT NULL)
                ORDER BY M.MESSAGE_ID
                """)) {
                statement.setLong(1, userInfo.userId());
                statement.setString(2, conversationId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        int messageId = result.getInt("MESSAGE_ID");
                        // A row with an artifact reference is loaded from the store only, even if
                        // its IMAGES column is also set.
                        String reference = result.getString("IMAGE_ARTIFACTS");
                        if (reference != null) {
                            references.put(messageId, reference);
                            continue;
                        }
                        // The WHERE clause guarantees IMAGES is non-null here, so a null result
                        // means the JSON could not be read or decoded to null.
                        List<AIImageAttachment> attachments = loadInlineImages(result.getString("IMAGES"));
                        if (attachments == null) {
                            complete = false;
                        } else {
                            images.put(messageId, attachments);
                        }
                    }
                }
            }
        } catch (SQLException exception) {
            throw new DBException("Error loading AI chat image attachments", exception);
        }
        // The artifact store may be null; it is only used after the try-with-resources above has
        // closed the database connection.
        QMChatImageArtifacts artifacts = getModel().getAIChatImageArtifacts();
        for (var reference : references.entrySet()) {
            // Without a store no referenced message can be loaded, so the loop stops at the first
            // reference and the result is marked incomplete.
            if (artifacts == null) {
                complete = false;
                break;
            }
            QMChatImageArtifacts.LoadedImages loaded = artifacts.load(conversationId.toString(), reference.getValue());
            images.put(reference.getKey(), loaded.images());
            // Accumulates completeness across references; one partly loaded batch is enough to
            // show the warning.
            complete &= loaded.complete();
        }
        // A single notification covers all missing images of the call.
        if (!complete) {
            DBWorkbench.getPlatformUI().showWarningNotification(
                AIChatMessages.ai_chat_images_unavailable_title,
                AIChatMessages.ai_chat_images_unavailable_message);
        }
        return images;
    }

    /**
     * Upserts conversation metadata, inserts messages not yet stored with their metrics, and adds
     * new context objects, all in one transaction. Anonymous sessions are ignored. Image files
     * written while saving messages are tracked in pendingArtifacts so they can be removed when
     * the save does not reach the commit step.
     */
    @Override
    public void saveConversation(String sessionId, QMAIConversationHistory chat) throws DBException{
        List<Path> pendingArtifacts = new ArrayList<>();
        try (Connection connection = getModel().getDatabaseConnection()) {
            String userName = getUserBySession(sessionId, getModel(), connection).userName();

            if ("@anonymous@".equals(userName)) {
                return;
            }
            try (JDBCTransaction txn = new JDBCTransaction(connection)) {
                try {
                    // Order matters: the conversation row is written before its messages and
                    // context rows.
                    saveAIChatMeta(sessionId, connection, chat);
                    saveAIChatMessages(connection, chat.getId(), chat.getMessages(), pendingArtifacts);
                    saveAIChatContext(connection, chat.getId(), chat.getContext().getObjects());
                    // Emptying the list before commit means the finally block keeps the written
                    // files once all three save steps have succeeded.
                    pendingArtifacts.clear();
                    txn.commit();
                } catch (IOException | SQLException | DBException | RuntimeException e) {
                    // DBException and runtime exceptions are rethrown unchanged; IOException and
                    // SQLException are wrapped by the outer catch with the message prefix.
                    rollbackChatTransaction(txn, e, pendingArtifacts);
                    throw e;
                }
            }
        } catch (IOException | SQLException e) {
            throw new DBException("Error saving AI chat: " + e.getMessage(), e);
        } finally {
            // Deletes the files still listed, which are the ones written by a save step that did
            // not complete.
            pendingArtifacts.forEach(QMChatImageArtifacts::delete);
        }
    }

    @Override
    public void appendMessages(String conversationId, List<QMAIChatMessage> messages) throws DBException {
        // An empty list would have no last element for the updates below, so it returns early.
        if (messages.isEmpty()) {
            return;
        }
        List<Path> pendingArtifacts = new ArrayList<>();
        try (Connection connection = getModel().getDatabaseConnection();
             JDBCTransaction txn = new JDBCTransaction(connection)) {
            try {
                // Messages whose ids are already stored are skipped here, but the last message
                // still updates the conversation row.
                saveAIChatMessages(connection, conversationId, messages, pendingArtifacts);
                updateLastMessageAt(connection, conversationId, messages.getLast().timestamp());
                updateNextMessageId(connection, conversationId, messages.getLast().id() + 1);
                pendingArtifacts.clear();
                txn.commit();
            } catch (IOException | SQLException | DBException | RuntimeException e) {
                rollbackChatTransaction(txn, e, pendingArtifacts);
                throw e;
            }
        } catch (IOException | SQLException e) {
            throw new DBException("Error appending AI chat messages: " + e.getMessage(), e);
        } finally {
            pendingArtifacts.forEach(QMChatImageArtifacts::delete);
        }
    }

    /**
     * Rolls back a failed chat transaction and attaches a rollback failure to the original
     * exception as suppressed. When rollback itself fails, the list is emptied so the caller's
     * finally block leaves the image files on disk.
     */
    private static void rollbackChatTransaction(
        JDBCTransaction txn, Exception failure, List<Path> pendingArtifacts
    ) {
        try {
            txn.rollback();
        } catch (SQLException e) {
            pendingArtifacts.clear();
            failure.addSuppressed(e);
        }
    }

    /**
     * Sets the conversation's NEXT_MESSAGE_ID; SQL failures are rethrown as DBException with the
     * driver message.
     */
    private void updateNextMessageId(Connection connection, String conversationId, int messageId) throws DBException {
        try (PreparedStatement dbStat = connection.prepareStatement("""
                UPDATE {table_prefix}QM_AI_CONVERSATION SET NEXT_MESSAGE_ID = ? WHERE CONVERSATION_ID = ?""")) {
            dbStat.setInt(1, messageId);
            dbStat.setString(2, conversationId);
            dbStat.executeUpdate();
        } catch (SQLException e) {
            throw new DBException("Error updating AI chat next message id: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteMessage(String conversationId, int messageId) throws DBException {
        QMChatImageArtifacts artifacts = getModel().getAIChatImageArtifacts();
        Path artifactDirectory = null;
        try (Connection connection = getModel().getDatabaseConnection();
            JDBCTransaction txn = new JDBCTransaction(connection)) {
            if (artifacts != null) {
                // FOR UPDATE locks the message row inside this transaction, so the reference read
                // is the one belonging to the row deleted next.
                try (PreparedStatement statement = connection.prepareStatement("""
                    SELECT IMAGE_ARTIFACTS FROM {table_prefix}QM_AI_CONVERSATION_MESSAGE
                    WHERE CONVERSATION_ID = ? AND MESSAGE_ID = ? FOR UPDATE
                    """)) {
                    statement.setString(1, conversationId);
                    statement.setInt(2, messageId);
                    try (ResultSet result = statement.executeQuery()) {
                        // No row means nothing to delete on disk; findBatchDirectory may also
                        // return null, checked after the commit.
                        if (result.next()) {
                            artifactDirectory = artifacts.findBatchDirectory(
                                conversationId, result.getString(1));
                        }
                    }
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("""
                DELETE FROM {table_prefix}QM_AI_CONVERSATION_MESSAGE WHERE CONVERSATION_ID = ? AND MESSAGE_ID = ?
                """)) {
                statement.setString(1, conversationId);
                statement.setInt(2, messageId);
                statement.executeUpdate();
            }
            txn.commit();
        } catch (SQLException e) {
            throw new DBException("Error deleting AI chat message: " + e.getMessage(), e);
        }
        // File deletion happens only after the row deletion has been committed; if the transaction
        // throws, this line is not reached and the files stay.
        if (artifactDirectory != null) {
            QMChatImageArtifacts.delete(artifactDirectory);
        }
    }

    @Override
    public void extendContext(String conversationId, Set<QMAIContextObject> extra) throws DBException {
        if (extra.isEmpty()) {
            return;
        }
        try (Connection connection = getModel().getDatabaseConnection()) {
            saveAIChatContext(connection, conversationId, extra);
        } catch (SQLException e) {
            throw new DBException("Error extending AI chat context: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteConversation(String conversationId) throws DBException {
        try (Connection connection = getModel().getDatabaseConnection();
            PreparedStatement dbStat = connection.prepareStatement(
                    "UPDATE {table_prefix}QM_AI_CONVERSATION SET IS_DELETED = 'Y' WHERE CONVERSATION_ID = ?"))
        {
            dbStat.setString(1,conversationId);
            dbStat.executeUpdate();
        } catch (SQLException e) {
            throw new DBException("Error soft deleting AI chat: " + e.getMessage(), e);
        }
        QMChatImageArtifacts artifacts = getModel().getAIChatImageArtifacts();
        if (artifacts != null) {
            artifacts.deleteConversation(conversationId);
        }
    }

    @Override
    public void changeConversationProfile(String conversationId, String profileId, String engineId) throws DBException {
        try (Connection connection = getModel().getDatabaseConnection();
            PreparedStatement dbStat = connection.prepareStatement(
                    "UPDATE {table_prefix}QM_AI_CONVERSATION SET PROFILE_ID=?,ENGINE_ID=? WHERE CONVERSATION_ID = ?"))
        {
            dbStat.setString(1,profileId);
            dbStat.setString(2,engineId);
            dbStat.setString(3,conversationId);
            dbStat.executeUpdate();
        } catch (SQLException e) {
            throw new DBException("Error changing AI chat profile: " + e.getMessage(), e);
        }
    }

    @Override
    public void renameConversation(String conversationId, String newName) throws DBException {
        try (Connection connection = getModel().getDatabaseConnection();
            PreparedStatement dbStat = connection.prepareStatement(
                    "UPDATE {table_prefix}QM_AI_CONVERSATION SET CAPTION = ? WHERE CONVERSATION_ID = ?"))
        {
            dbStat.setString(1, CommonUtils.truncateString(newName, CAPTION_MAX_LENGTH));
            dbStat.setString(2,conversationId);
            dbStat.executeUpdate();
        } catch (SQLException e) {
            throw new DBException("Error renaming AI chat: " + e.getMessage(), e);
        }
    }

    @Override
    public List<QMAIMessageMeta> getConversationHistoryMeta(UUID conversationId) throws DBException {
        final String sql = """
                             select *
                             from {table_prefix}QM_AI_METRICS
                             where CONVERSATION_ID = ?
                             order by MESSAGE_ID asc;
                             """;

        try (Connection connection = getModel().getDatabaseConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(sql)
        ) {
            preparedStatement.setString(1, conversationId.toString());
            ResultSet resultSet = preparedStatement.executeQuery();
            List<QMAIMessageMeta> result = new ArrayList<>();
            while (resultSet.next()) {
                result.add(mapRowToMessageMeta(resultSet));
            }
            return result;
        } catch (SQLException e) {
            throw new DBException("Error getting AI chat history meta", e);
        }
    }

    /**
     * Batch variant used by findConversations, grouping metrics by (conversation, message).
     */
    private Map<QMAIMessageKey,List<QMAIMessageMeta>> getConversationHistoryMeta(
        Collection<String> conversationIds
    ) throws DBException {
        // An empty collection would produce an invalid "IN ()" clause, so a mutable empty map is
        // returned instead.
        if (conversationIds.isEmpty()) {
            return new HashMap<>();
        }
        // One placeholder per id: three ids give "?, ?, ?", bound in the same iteration order
        // below.
        final String placeholders = conversationIds.stream().map(x -> "?").collect(Collectors.joining(", "));
        final String sql = """
                select *
                from {table_prefix}QM_AI_METRICS
                where CONVERSATION_ID in (%s)
                order by MESSAGE_ID asc
                """.formatted(placeholders);
        Map<QMAIMessageKey,List<QMAIMessageMeta>> result = new HashMap<>();
        try (Connection connection = getModel().getDatabaseConnection();
             PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            for (String id : conversationIds) {
                ps.setString(i++, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    QMAIMessageKey key = new QMAIMessageKey(rs.getString("CONVERSATION_ID"),rs.getInt("MESSAGE_ID"));
                    // Rows of one message are appended in the order the database returns them.
                    result.computeIfAbsent(key,k -> new ArrayList<>()).add(mapRowToMessageMeta(rs));
                }
            }
            return result;
        } catch (SQLException e) {
            throw new DBException("Error getting AI chat history meta", e);
        }
    }

    @Override
    public List<QMAIMessageMeta> getConversationHistoryMeta(
        String sessionId,
        String engineId,
        Instant from,
        Instant to
    ) throws DBException {
        var sql = """
                             SELECT m.*
                             FROM {table_prefix}QM_AI_METRICS m
                             JOIN {table_prefix}QM_AI_CONVERSATION_MESSAGE msg
                               ON msg.CONVERSATION_ID = m.CONVERSATION_ID
                              AND msg.MESSAGE_ID      = m.MESSAGE_ID
                             JOIN {table_prefix}QM_AI_CONVERSATION c
                               ON c.CONVERSATION_ID   = msg.CONVERSATION_ID
                             WHERE c.USER_ID = ?
                               AND m.ENGINE_ID = ?
                               AND msg.SENT_AT >= ?
                               AND msg.SENT_AT < ?
                             """;

        try (Connection connection = getModel().getDatabaseConnection()
        ) {
            final var userId = getUserBySession(sessionId, getModel(), connection).userId();
            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
                preparedStatement.setLong(1, userId);
                preparedStatement.setString(2, engineId);
                preparedStatement.setTimestamp(3, mapToTimestamp(from));
                preparedStatement.setTimestamp(4, mapToTimestamp(to));
                ResultSet resultSet = preparedStatement.executeQuery();
                List<QMAIMessageMeta> result = new ArrayList<>();
                while (resultSet.next()) {
                    result.add(mapRowToMessageMeta(resultSet));
                }
                return result;
            }
        } catch (SQLException e) {
            throw new DBException("Error getting AI chat history meta", e);
        }
    }

    /**
     * Tells whether a conversation row exists for this id and the session's user. A row with the
     * same id owned by another user counts as not saved.
     */
    private boolean isChatSaved(
        Connection connection,
        String sessionId,
        String conversationId
    ) throws SQLException, DBException {
        final var userId = getUserBySession(sessionId, getModel(), connection).userId();
        final String sql = """
                    SELECT 1
                    FROM {table_prefix}QM_AI_CONVERSATION
                    WHERE CONVERSATION_ID = ? AND USER_ID = ?
                """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Only existence matters, so at most one row is fetched.
            ps.setMaxRows(1);
            ps.setString(1, conversationId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Saves only a chat conversation meta
     */
    private void saveAIChatMeta(String sessionId, Connection dbConnection, QMAIConversationHistory chat)
        throws SQLException, DBException
    {
        // The update path does not change DATASOURCE_ID, USER_ID or PROMPT_ID; those keep the
        // values written at insert.
        final QMMUserInfo userInfo = getUserBySession(sessionId, getModel(), dbConnection);
        // A chat without messages stores NULL in LAST_MESSAGE_AT; otherwise the last message's
        // timestamp is used, so messages are expected in time order.
        final var lastMessageAt = chat.getMessages().isEmpty() ? null : chat.getMessages().getLast().timestamp();
        final var lastMessageAtTs = lastMessageAt == null ? null : mapToTimestamp(lastMessageAt);
        if (isChatSaved(dbConnection,sessionId,chat.getId())) {
            try (PreparedStatement dbStat = dbConnection.prepareStatement("""
                UPDATE {table_prefix}QM_AI_CONVERSATION
                    SET
                        CAPTION = ?,
                        CONTEXT_JSON = ?,
                        PROFILE_ID = ?,
                        ENGINE_ID = ?,
                        LAST_MESSAGE_AT = ?,
                        NEXT_MESSAGE_ID = ?,
                        IS_DELETED = ?
                    WHERE CONVERSATION_ID = ?
                """))
            {
                dbStat.setString(1, CommonUtils.truncateString(chat.getCaption(), CAPTION_MAX_LENGTH));
                dbStat.setString(2, chat.getContext().getContextJson());
                dbStat.setString(3, chat.getProfileId());
                dbStat.setString(4, chat.getEngineId());
                dbStat.setTimestamp(5, lastMessageAtTs);
                dbStat.setInt(6, chat.getNextMessageId());
                dbStat.setString(7, (chat.isDeleted() ? BOOL_YES : BOOL_NO));
                dbStat.setString(8, chat.getId());
                dbStat.executeUpdate();
            }
        } else {
            try (PreparedStatement dbStat = dbConnection.prepareStatement("""
                INSERT INTO {table_prefix}QM_AI_CONVERSATION
                    (CONVERSATION_ID, DATASOURCE_ID, USER_ID, CAPTION,
                     PROMPT_ID, CONTEXT_JSON, PROFILE_ID, ENGINE_ID, LAST_MESSAGE_AT, NEXT_MESSAGE_ID, IS_DELETED)
                VALUES
                    (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """))
            {
                dbStat.setString(1, chat.getId());
                dbStat.setString(2, CommonUtils.truncateString(
                    chat.getDataSource() != null ? chat.getDataSource().asString() : null, DATASOURCE_ID_MAX_LENGTH));
                dbStat.setLong(3, userInfo.userId());
                dbStat.setString(4, CommonUtils.truncateString(chat.getCaption(), CAPTION_MAX_LENGTH));
                dbStat.setString(5, CommonUtils.truncateString(chat.getPromptGeneratorId(), PROMPT_ID_MAX_LENGTH));
                dbStat.setString(6, chat.getContext().getContextJson());
                dbStat.setString(7, chat.getProfileId());
                dbStat.setString(8, chat.getEngineId());
                dbStat.setTimestamp(9, lastMessageAtTs);
                dbStat.setInt(10, chat.getNextMessageId());
                dbStat.setString(11, (chat.isDeleted() ? BOOL_YES : BOOL_NO));
                dbStat.executeUpdate();
            }
        }
    }

    /**
     * Inserts the new messages in one batch, then their metrics in a second batch. Images of live
     * messages go inline as JSON when no artifact store exists, otherwise they are written by the
     * store and only the returned reference is stored; paths of written files are added to
     * pendingArtifacts.
     */
    private void saveAIChatMessages(
        Connection connection, String conversationId, List<QMAIChatMessage> messages, List<Path> pendingArtifacts
    ) throws IOException, SQLException {
        // Ids of stored messages, deleted ones included. Saving the same chat again inserts only
        // messages added since the last save.
        final var savedMessageIds = getSavedMessageIds(connection, conversationId);
        final var messagesToSave = messages
            .stream()
            .filter(it -> !savedMessageIds.contains(it.id()))
            .toList();
        // No new messages means no new metrics either, so both inserts are skipped.
        if (messagesToSave.isEmpty()) {
            return;
        }
        // Fetched once per call so every message of the batch uses the same image storage mode.
        QMChatImageArtifacts artifacts = getModel().getAIChatImageArtifacts();
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO {table_prefix}QM_AI_CONVERSATION_MESSAGE
                (CONVERSATION_ID,MESSAGE_ID,MESSAGE_ROLE,CONTENT,DISPLAY_MESSAGE,FUNCTION_CALL,FUNCTION_RESULT,
                 SENT_AT,IS_DELETED,IMAGES,IMAGE_ARTIFACTS)
            VALUES
                (?,?,?,?,?,?,?,?,?,?,?)
            """))
        {
            for (QMAIChatMessage message : messagesToSave) {
                statement.setString(1, conversationId);
                statement.setInt(2, message.id());
                statement.setString(3, message.role().name());
                String content = message.content();
                String displayMessage = message.displayMessage();
                statement.setString(4, content);
                // DISPLAY_MESSAGE is stored only when it differs from the content, so an identical
                // text is not written twice; such rows read back with a null display message.
                statement.setString(5, CommonUtils.equalObjects(displayMessage, content) ? null : displayMessage);
                statement.setString(6, message.functionCall());
                statement.setString(7, message.functionResult());
                statement.setTimestamp(8, mapToTimestamp(message.timestamp()));
                statement.setString(9, message.deleted() ? BOOL_YES : BOOL_NO);
                List<AIImageAttachment> images = message.images();
                String inline = null;
                String reference = null;
                // Deleted messages and messages without images store NULL in both image columns.
                if (!message.deleted() && images != null && !images.isEmpty()) {
                    if (artifacts == null) {
                        inline = JSONUtils.GSON.toJson(images);
                    } else {
                        reference = artifacts.save(conversationId, images, pendingArtifacts);
                    }
                }
                statement.setString(10, inline);
                statement.setString(11, reference);
                statement.addBatch();
            }
            statement.executeBatch();
        }
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO {table_prefix}QM_AI_METRICS
                (CONVERSATION_ID, MESSAGE_ID, TYPE, ENGINE_ID, MODEL_ID, TIME_SPENT, SYSTEM_PROMPT_LENGTH,
                 TOTAL_INPUT_TOKENS, CACHED_TOKENS, TOTAL_OUTPUT_TOKENS, REASONING_TOKENS, RESPONSE_METADATA)
            VALUES
                (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """))
        {
            // Metrics are written only for the messages inserted above; a message whose meta list
            // is null contributes no rows.
            for(QMAIChatMessage message : messagesToSave) {
                final var meta = message.meta();
                if (meta == null) {
                    continue;
                }
                for (QMAIMessageMeta qmaiMessageMeta : meta) {
                    statement.setString(1, conversationId);
                    statement.setInt(2, message.id());
                    statement.setString(3, qmaiMessageMeta.type());
                    statement.setString(4, qmaiMessageMeta.engineId());
                    // Model id is cut to 36 characters to fit the MODEL_ID column.
                    statement.setString(5, CommonUtils.truncateString(qmaiMessageMeta.modelId(),36));
                    // Stored as milliseconds; mapRowToMessageMeta rebuilds the Duration with
                    // Duration.ofMillis.
                    statement.setLong(6, qmaiMessageMeta.timeSpent().toMillis());
                    statement.setInt(7, qmaiMessageMeta.systemPromptLength());
                    statement.setInt(8, qmaiMessageMeta.totalInputTokens());
                    statement.setInt(9, qmaiMessageMeta.cachedTokens());
                    statement.setInt(10, qmaiMessageMeta.totalOutputTokens());
                    statement.setInt(11, qmaiMessageMeta.reasoningTokens());
                    // An empty metadata map is stored as NULL instead of "{}".
                    statement.setString(12,qmaiMessageMeta.responseMetadata().isEmpty() ? null
                        : JSONUtils.GSON.toJson(qmaiMessageMeta.responseMetadata()));
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Ids of every stored message of the conversation, deleted ones included.
     */
    private Set<Integer> getSavedMessageIds(Connection connection, String conversationId) throws SQLException {
        try (PreparedStatement dbStat = connection.prepareStatement("""
            SELECT message_id FROM {table_prefix}QM_AI_CONVERSATION_MESSAGE
            WHERE CONVERSATION_ID = ?
            """)) {
            dbStat.setString(1, conversationId);
            try (ResultSet rs = dbStat.executeQuery()) {
                Set<Integer> messageIds = new HashSet<>();
                while (rs.next()) {
                    messageIds.add(rs.getInt(1));
                }
                return messageIds;
            }
        }
    }
    
    /**
     * Loads the stored context objects of a conversation. An OBJECT_TYPE value that is not a
     * QMAIContextObjectType constant makes valueOf throw IllegalArgumentException.
     */
    private Set<QMAIContextObject> getAIChatContext(Connection connection, String conversationId) throws SQLException {
        final Set<QMAIContextObject> contextObjects = new HashSet<>();
        try (PreparedStatement dbStat = connection.prepareStatement("""
            SELECT OBJECT_NAME, OBJECT_TYPE
            FROM {table_prefix}QM_AI_CONTEXT_HISTORY
            WHERE CONVERSATION_ID = ?
            """))
        {
            dbStat.setString(1, conversationId);
            try (ResultSet rs = dbStat.executeQuery()) {
                while (rs.next()) {
                    contextObjects.add(
                        new QMAIContextObject(
                            rs.getString(1),
                            QMAIContextObjectType.valueOf(rs.getString(2))
                        )
                    );
                }
            }
        }
        return contextObjects;
    }

    /**
     * Inserts only objects not stored yet, by set difference over QMAIContextObject equality, so
     * repeated saves do not duplicate context rows. The caller's set is copied before removeAll,
     * so it is not changed.
     */
    private void saveAIChatContext(
        Connection connection,
        String conversationId,
        Set<QMAIContextObject> contextObjects
    ) throws SQLException {
        final Set<QMAIContextObject> saved = getAIChatContext(connection, conversationId);
        Set<QMAIContextObject> toSave = new HashSet<>(contextObjects);
        toSave.removeAll(saved);
        if (toSave.isEmpty()) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("""
            INSERT INTO {table_prefix}QM_AI_CONTEXT_HISTORY (CONVERSATION_ID, OBJECT_NAME, OBJECT_TYPE)
            VALUES (?, ?, ?)
            """))
        {
            for (var contextObject : toSave) {
                statement.setString(1, conversationId);
                statement.setString(2, contextObject.name());
                statement.setString(3, contextObject.type().name());
                statement.addBatch();
            }
            statement.executeBatch();
        }
    }
    
    /**
     * Sets LAST_MESSAGE_AT; a null instant stores NULL.
     */
    private void updateLastMessageAt(Connection connection, String conversationId, Instant lastMessageAt) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
            UPDATE {table_prefix}QM_AI_CONVERSATION SET LAST_MESSAGE_AT = ? WHERE CONVERSATION_ID = ?
            """))
        {
            statement.setTimestamp(1,mapToTimestamp(lastMessageAt));
            statement.setString(2, conversationId);
            statement.executeUpdate();
        }
    }

    // QMService-----------------------------------------
    protected synchronized QMDBModel getModel() {
        // The method is synchronized, so concurrent first calls still fetch the model instance
        // only once.
        if (qmdbModel == null) {
            qmdbModel = QMDBModel.getInstance();
        }
        return qmdbModel;
    }

    /**
     * Resolves the session to use, falling back to the application's own QM session id when the
     * filter has none, which may wait up to five minutes. The filter is then wrapped in an admin
     * filter restricted to that session's user name, and the result comes from
     * getAdminQueryHistoryCursor.
     */
    @Override
    public QMEventCursor getQueryHistoryCursor(QMCursorFilter cursorFilter) throws DBException {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            String qmAppSessionId = cursorFilter.getSessionId();
            if (CommonUtils.isEmpty(qmAppSessionId) && DBWorkbench.getPlatform().getApplication() instanceof QMSessionProvider) {
                qmAppSessionId = tryToGetQmSessionId();
            }

            // Reached when the filter had no session and the application either is not a session
            // provider or returned none within the wait.
            if (qmAppSessionId == null) {
                throw new DBException("Cannot find QM session info");
            }
            QMDBUserSessionRecord userSessionRecord = getUserSessionRecord(dbCon, qmAppSessionId);

            String userName = getUserBySession(qmAppSessionId, model, dbCon).userName();
            
            // Anonymous users are limited to their own QM session
            if ("@anonymous@".equals(userName)) {
                // Anonymous users are narrowed by numeric QM session id, which comes from the
                // looked-up session record.
                cursorFilter.getCriteria().setSessionId(userSessionRecord.sessionId());
            }
            
            QMAdminCursorFilter adminFilter = new QMAdminCursorFilter(cursorFilter, Set.of(userName));
            
            return getAdminQueryHistoryCursor(adminFilter);
        } catch (SQLException e) {
            throw new DBException("Error getting cursor:" + e.getMessage(), e);
        }
    }

    @Override
    public QMEventCursor getAdminQueryHistoryCursor(QMAdminCursorFilter cursorFilter) throws DBException {
        try {
            return new QMDBEventCursor(
                this,
                cursorFilter.getAdminCriteria(),
                cursorFilter.getFilter(),
                getModel()
            );
        } catch (SQLException e) {
            throw new DBException("Error getting filter history", e);
        }
    }

    @Override
    public QMEventCursor getSupervisorQueryHistoryCursor(QMAdminCursorFilter cursorFilter) throws DBException {
        return getAdminQueryHistoryCursor(cursorFilter);
    }

    // QMEventManager-------------------------------
    @Override
    public void saveEvents(List<QMMetaEvent> events) throws DBException, SQLException {
        if(events.isEmpty()) {
            return;
        }
        // tryGetDatabaseConnection may return null, unlike getDatabaseConnection used elsewhere.
        try (Connection dbCon = getModel().tryGetDatabaseConnection()) {
            if (dbCon == null) {
                // If dbCon is null, QM is closed. And we can do nothing
                log.debug("QMDB connection is closed. Can't save events.");
                return;
            }
            try (JDBCTransaction txn = new JDBCTransaction(dbCon)) {
                for (QMMetaEvent event : events) {
                    final QMMObject object = event.getObject();
                    final QMDBUserSessionRecord record = getUserSessionRecord(dbCon, event.getSessionId());

                    if (record == null) {
                        log.warn("QM session not found");
                        continue;
                    }
                    if (event.getAction() == QMEventAction.END && !object.isClosed()) {
                        // End event for an object which is still open - skip it
                        log.debug("Skip reopen QM event: " + object.getClass().getSimpleName());
                    } else {
                        saveQmMetaObjectInfo(dbCon, record, object, event);
                    }
                }
                txn.commit();
            }
        }
    }
    
    /**
     * Cases are tried in order and the first matching type wins; objects of any other type produce
     * no rows.
     */
    protected void saveQmMetaObjectInfo(
        Connection dbCon,
        QMDBUserSessionRecord record,
        QMMObject object,
        QMMetaEvent event
    ) throws SQLException, DBException {
        switch (object) {
            case QMMConnectionInfo info -> saveConnectionInfo(dbCon, record, info, event);
            case QMMTransactionInfo info -> saveTransactionInfo(dbCon, record, info, event);
            case QMMStatementExecuteInfo info -> saveStatementExecutionInfo(dbCon, record, info, event);
            case QMMStatementInfo info -> updateStatementExecutionInfo(dbCon, info);

            default -> {} // Unsupported
        }
    }

    /**
     * A plain statement event carries no execution data itself; its current execution is found
     * through the owning connection by statement reference, and nothing happens when there is
     * none.
     */
    private void updateStatementExecutionInfo(Connection dbConnection, QMMStatementInfo statementInfo) throws SQLException {
        QMMConnectionInfo connection = statementInfo.getConnection();
        QMMStatementExecuteInfo execution = connection.getExecution(statementInfo.getReference());
        if (execution == null) {
            return;
        }
        updateStatementExecutionInfo(dbConnection, execution);
    }

    /**
     * Refreshes row count, error message and fetch time of an already stored QM_STATEMENT row. The
     * statement id is set only when the END event inserts that row, so earlier updates return
     * early.
     */
    private void updateStatementExecutionInfo(Connection dbConnection, QMMStatementExecuteInfo execution) throws SQLException {
        Long statementId = execution.getStatementId();
        if (statementId == null) {
            return;
        }

        // A negative update count means a query, so the fetched row count is used: update -1 and
        // fetch 250 store 250.
        long rowCount = execution.getUpdateRowCount();
        if (rowCount < 0) {
            rowCount = execution.getFetchRowCount();
        }
        long fetchEndTime = execution.getFetchEndTime();
        long fetchBeginTime = execution.getFetchBeginTime();
        // Fetch time is end minus begin when positive, else 0: begin 1000 and end 1350 give 350.
        int fetchTime = fetchEndTime > fetchBeginTime ? (int) (fetchEndTime - fetchBeginTime) : 0;

        // The extra WHERE terms make the update a no-op when nothing changed; COALESCE treats NULL
        // and empty error text as equal.
        final String sql = "UPDATE {table_prefix}QM_STATEMENT " +
            "SET ROW_COUNT = ?, ERROR_MESSAGE = ?, FETCH_TIME = ? " +
            "WHERE STATEMENT_ID = ? " +
            "AND (ROW_COUNT <> ? OR COALESCE(ERROR_MESSAGE, '') <> COALESCE(?, '') OR FETCH_TIME <> ?)";
        try (PreparedStatement ps = dbConnection.prepareStatement(sql)) {
            ps.setLong(1, rowCount);
            if (CommonUtils.isEmpty(execution.getErrorMessage())) {
                ps.setNull(2, java.sql.Types.VARCHAR);
            } else {
                ps.setString(2, execution.getErrorMessage());
            }
            ps.setInt(3, fetchTime);
            ps.setLong(4, statementId);
            ps.setLong(5, rowCount); 
            if (CommonUtils.isEmpty(execution.getErrorMessage())) {
                ps.setNull(6, java.sql.Types.VARCHAR);
            } else {
                ps.setString(6, execution.getErrorMessage());
            }
            ps.setInt(7, fetchTime); 
            // Zero affected rows means either an unchanged row or no row with that id.
            int affectedRows = ps.executeUpdate();
            if (affectedRows != 0) {
                log.trace("QM updated statement execution info for statement id " + statementId);
            }
        }
    }

    /**
     * Transactions only get an event row, attached to the connection that owns them.
     */
    private void saveTransactionInfo(Connection dbConnection, QMDBUserSessionRecord record, QMMTransactionInfo transactionInfo, QMMetaEvent event) throws DBException, SQLException {
        createEventInfo(dbConnection, record, transactionInfo, event, transactionInfo.getConnection());
    }

    /**
     * Connection events drive the QM_CONNECTION row: BEGIN inserts it, UPDATE marks it connected,
     * END closes it. The order matters: createEventInfo finds the connection id only while the row
     * is open, so BEGIN inserts before the event row and END writes the event row before closing.
     */
    private void saveConnectionInfo(
        Connection dbConnection,
        QMDBUserSessionRecord record,
        QMMConnectionInfo connectionInfo,
        QMMetaEvent event
    ) throws SQLException, DBException {
        QMEventAction action = event.getAction();

        // UPDATE events set CONNECT_SUCCESS without writing an event row.
        if (action == QMEventAction.UPDATE) {
            // Update connection status
            updateConnectionInfo(dbConnection, record, connectionInfo);
            return;
        }

        if (action == QMEventAction.BEGIN) {
            saveOpenConnectionInfo(dbConnection, record, connectionInfo);
        }

        createEventInfo(dbConnection, record, connectionInfo, event, connectionInfo);

        if (action == QMEventAction.END) {
            closeConnectionInfo(dbConnection, record.sessionId(), connectionInfo);
        }
    }

    /**
     * Every action first writes an event row against the statement's connection. BEGIN stops
     * there, UPDATE refreshes the stored execution, and only END inserts the QM_STATEMENT row,
     * whose STATEMENT_ID reuses the event id.
     */
    private void saveStatementExecutionInfo(
        Connection dbConnection,
        QMDBUserSessionRecord record,
        QMMStatementExecuteInfo executeInfo,
        QMMetaEvent event
    ) throws DBException, SQLException {
        QMEventAction action = event.getAction();
        
        long eventId = createEventInfo(dbConnection, record, executeInfo, event, executeInfo.getStatement().getConnection());
        // -1 from createEventInfo means no open connection row was found.
        if (eventId == -1) {
            // Can't identify connection - skip it
            return;
        }

        if (action == QMEventAction.UPDATE) {
            // Update execution statuses
            updateStatementExecutionInfo(dbConnection, executeInfo);
            return;
        }
        if (action != QMEventAction.END) {
            return;
        }

        try (PreparedStatement dbStatStatement = dbConnection.prepareStatement("INSERT INTO {table_prefix}QM_STATEMENT (STATEMENT_ID,STATEMENT_PURPOSE,QUERY_ID," +
            "ROW_COUNT,ERROR_CODE,ERROR_MESSAGE,EXECUTE_TIME,FETCH_TIME,QUERY_SCHEMA,QUERY_CATALOG) VALUES(?,?,?,?,?,?,?,?,?,?)"))
        {
            // Stored on the execution object so later UPDATE events can find this row through
            // updateStatementExecutionInfo.
            executeInfo.setStatementId(eventId);

            // Query text is stored once per user and hash in QM_QUERY; the statement row only
            // keeps its id.
            long queryId = getQueryId(record.userInfo().userId(), executeInfo.getQueryString());
            dbStatStatement.setLong(1, eventId);
            dbStatStatement.setInt(2, executeInfo.getStatement().getPurpose().getId());
            dbStatStatement.setLong(3, queryId);
            long rowCount = executeInfo.getUpdateRowCount();
            if (rowCount < 0) {
                rowCount = executeInfo.getFetchRowCount();
            }
            dbStatStatement.setLong(4, rowCount);
            dbStatStatement.setInt(5, executeInfo.getErrorCode());
            if (CommonUtils.isEmpty(executeInfo.getErrorMessage())) {
                dbStatStatement.setNull(6, java.sql.Types.VARCHAR);
            } else {
                dbStatStatement.setString(6, executeInfo.getErrorMessage());
            }
            // Execute time is close time minus open time, narrowed to int.
            dbStatStatement.setInt(7, (int) (executeInfo.getCloseTime() - executeInfo.getOpenTime()));
            long fetchEndTime = executeInfo.getFetchEndTime();
            long fetchBeginTime = executeInfo.getFetchBeginTime();
            dbStatStatement.setInt(8, fetchEndTime > fetchBeginTime ? (int) (fetchEndTime - fetchBeginTime) : 0);
            dbStatStatement.setString(9, executeInfo.getSchema());
            dbStatStatement.setString(10, executeInfo.getCatalog());

            dbStatStatement.execute();
        }
    }

    @Override
    public Collection<QMQueryFilter> getQueryFilterHistory(String sessionId, String query) throws DBException {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            long userId = getUserBySession(sessionId, model, dbCon).userId();
            long queryId = getQueryId(userId, query);

            try (PreparedStatement dbStat = dbCon.prepareStatement("SELECT FILTER_TEXT, FILTER_TITLE, LAST_USED, USE_COUNT\n" +
                "FROM {table_prefix}QM_QUERY_FILTER\n" +
                "WHERE QUERY_ID=?\n" +
                "ORDER BY LAST_USED DESC"))
            {
                dbStat.setLong(1, queryId);

                try (ResultSet dbResult = dbStat.executeQuery()) {
                    List<QMQueryFilter> history = new ArrayList<>();
                    while (dbResult.next()) {
                        Timestamp timestamp = dbResult.getTimestamp("LAST_USED");
                        history.add(new QMQueryFilter(
                            query,
                            dbResult.getString("FILTER_TEXT"),
                            dbResult.getString("FILTER_TITLE"),
                            mapToInstant(timestamp),
                            dbResult.getInt("USE_COUNT")
                        ));
                    }
                    return history;
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error getting filter history", e);
        }
    }

    @Override
    public void saveQueryFilterValue(String sessionId, QMQueryFilter queryFilter) throws DBException {
        try {
            String query = queryFilter.query();
            String filterValue = queryFilter.text();
            QMDBModel model = getModel();
            try (Connection dbCon = model.getDatabaseConnection()) {
                long userId = getUserBySession(sessionId, model, dbCon).userId();
                long queryId = getQueryId(userId, query);
                long filterHash = QMDBUtils.getHashCode(filterValue);
                int updatedRows = JDBCUtils.executeUpdate(dbCon, "UPDATE {table_prefix}QM_QUERY_FILTER\n" +
                    "SET FILTER_TEXT=?,FILTER_TITLE=?,LAST_USED=?,USE_COUNT=?\n" +
                    "WHERE QUERY_ID=? AND FILTER_HASH=?",
                    filterValue,
                    queryFilter.title(),
                    mapToTimestamp(queryFilter.lastUsed()),
                    queryFilter.useCount(),
                    queryId,
                    filterHash);
                if (updatedRows != 1) {
                    JDBCUtils.executeInsertAutoIncrement(dbCon, "INSERT INTO {table_prefix}QM_QUERY_FILTER " +
                            "(QUERY_ID,FILTER_HASH,FILTER_TEXT,FILTER_TITLE,LAST_USED,USE_COUNT) " +
                            " VALUES(?,?,?,?,?,?)",
                        "FILTER_ID",
                        queryId,
                        filterHash,
                        filterValue,
                        queryFilter.title(),
                        mapToTimestamp(queryFilter.lastUsed()),
                        queryFilter.useCount());
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error saving filter history", e);
        }
    }

    @Override
    public void deleteQueryFilterValue(String sessionId, QMQueryFilter queryFilter) throws DBException {
        try {
            QMDBModel model = getModel();
            try (Connection dbCon = model.getDatabaseConnection()) {
                long userId = getUserBySession(sessionId, model, dbCon).userId();
                long queryId = getQueryId(userId, queryFilter.query());
                long filterHash = QMDBUtils.getHashCode(queryFilter.text());
                try (PreparedStatement dbStat = dbCon.prepareStatement(
                    "DELETE FROM {table_prefix}QM_QUERY_FILTER\n" +
                        "WHERE QUERY_ID=? AND FILTER_HASH=?"))
                {
                    dbStat.setLong(1, queryId);
                    dbStat.setLong(2, filterHash);
                    int updatedRows = dbStat.executeUpdate();
                    if (updatedRows != 1) {
                        log.debug("Query filter [" + queryFilter.text() + "] not found in QMDB");
                    }
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error deleting filter history", e);
        }
    }

    @Override
    public void useQueryFilter(String sessionId, QMQueryFilter queryFilter) throws DBException {
        try {
            QMDBModel model = getModel();
            try (Connection connection = model.getDatabaseConnection()) {
                long userId = getUserBySession(sessionId, model, connection).userId();
                long queryId = getQueryId(userId, queryFilter.query());
                long filterHash = QMDBUtils.getHashCode(queryFilter.text());

                int updated = JDBCUtils.executeUpdate(connection, "UPDATE {table_prefix}QM_QUERY_FILTER\n" +
                    "SET LAST_USED=CURRENT_TIMESTAMP,USE_COUNT=USE_COUNT+1\n" +
                    "WHERE QUERY_ID=? AND FILTER_HASH=?", queryId, filterHash);
                if (updated != 1) {
                    throw new DBException("Cannot find query filter to update usage");
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error updating query filter", e);
        }
    }

    /**
     * Inserts one QM_EVENT row and returns its generated EVENT_ID, or -1 when the connection row
     * cannot be found. The connection is resolved before any binding, so an unknown connection
     * writes nothing.
     */
    private long createEventInfo(Connection dbConnection, QMDBUserSessionRecord record, QMMObject object, QMMetaEvent event, QMMConnectionInfo connectionInfo) throws SQLException, DBException {
        try (PreparedStatement dbStatEvent = dbConnection.prepareStatement("INSERT INTO {table_prefix}QM_EVENT " +
                "(CONNECTION_ID,EVENT_ACTION,EVENT_TYPE,EVENT_TIME,USER_ID) VALUES(?,?,?,?,?)",
            JDBCUtils.getColumnList("EVENT_ID")))
        {
            Long connectionId = getConnectionId(dbConnection, record.sessionId(), connectionInfo);
            if (connectionId == null) {
                log.debug("Can't find QMDB connection info " + connectionInfo.getContainerId() +
                    " for event " + event.getAction() + ".");
                return -1;
            }
            dbStatEvent.setLong(1, connectionId);
            dbStatEvent.setInt(2, event.getAction().getId());
            dbStatEvent.setInt(3, getEventTypeId(object));
            // Events without a positive timestamp are stamped with the current time and logged.
            if (event.getTimestamp() <= 0) {
                dbStatEvent.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
                log.debug(connectionId + ":" + connectionInfo.getProjectInfo().getId()
                    + ":" + connectionInfo.getConnectionUserName() + " .Incorrect date for connection close. Connection reopen");
            } else {
                dbStatEvent.setTimestamp(4, new Timestamp(event.getTimestamp()));
            }
            dbStatEvent.setLong(5, record.userInfo().userId());
            dbStatEvent.execute();

            return JDBCUtils.getGeneratedKey(dbStatEvent);
        }
    }
    
    /**
     * Maps objects to stored event type codes by exact class equality, so a subclass of any listed
     * class gets -1.
     */
    private int getEventTypeId(QMMObject object) {
        Class<? extends QMMObject> eventClass = object.getClass();
        if (eventClass == QMMConnectionInfo.class) {
            return 1;
        } else if (eventClass == QMMTransactionInfo.class) {
            return 2;
        } else if (eventClass == QMMTransactionSavepointInfo.class) {
            return 3;
        } else if (eventClass == QMMStatementInfo.class) {
            return 4;
        } else if (eventClass == QMMStatementExecuteInfo.class) {
            return 5;
        }
        return -1;
    }
    
    /**
     * Creates the open QM_CONNECTION row for a connection, or returns the id of one that is
     * already open for the same key. The project id is resolved first, which may create a project
     * row, and the data source row is inserted or refreshed before the connection row refers to
     * it.
     */
    private long saveOpenConnectionInfo(Connection dbConnection, QMDBUserSessionRecord record,
                                        QMMConnectionInfo connectionInfo) throws SQLException, DBException {
        QMDBModel model = getModel();
        Long projectId = getProjectId(connectionInfo);
        Long connectionId = getConnectionId(dbConnection, record.sessionId(), connectionInfo);
        if (connectionId != null) {
            log.debug("Connection info already exists. Mixed events?");
            return connectionId;
        }

        createDataSourceIfNeeded(model, dbConnection, connectionInfo);

        // New rows start with CONNECT_SUCCESS = N; a later UPDATE event sets it to Y. Instance id
        // is cut to 64 characters.
        connectionId = JDBCUtils.executeInsertAutoIncrement(
            dbConnection,
            "INSERT INTO {table_prefix}QM_CONNECTION (RUN_ID,WORKSPACE_ID,PROJECT_ID,DATASOURCE_ID,SESSION_ID,INSTANCE_ID,CONTEXT_NAME,CONNECTION_USER," +
                "CONNECT_SUCCESS,CONNECT_TIME) " +
                "VALUES(?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)",
            "CONNECTION_ID",
            model.getRunId(),
            model.getWorkspaceId(),
            projectId,
            connectionInfo.getContainerId(),
            record.sessionId(),
            CommonUtils.truncateString(CommonUtils.notEmpty(connectionInfo.getInstanceId()), 64),
            CommonUtils.notEmpty(connectionInfo.getContextName()),
            CommonUtils.notEmpty(connectionInfo.getConnectionUserName()),
            BOOL_NO
        );
        // Caching the generated id lets later events of this connection skip the lookup query.
        connectionMap.put(makeConnectionKey(record.sessionId(), connectionInfo), connectionId);
        return connectionId;
    }
    
    /**
     * Marks every open row for this data source and session as connected, without narrowing by
     * project, instance or context.
     */
    private void updateConnectionInfo(Connection dbConnection, QMDBUserSessionRecord record,
                                      QMMConnectionInfo connectionInfo) throws SQLException {
        JDBCUtils.executeUpdate(dbConnection,
            "UPDATE {table_prefix}QM_CONNECTION SET CONNECT_SUCCESS=? " +
                "WHERE DATASOURCE_ID=? AND SESSION_ID=? AND DISCONNECT_TIME IS NULL",
            BOOL_YES, connectionInfo.getContainerId(), record.sessionId());
    }
    
    /**
     * Inserts the QM_DATASOURCE row or refreshes name, URL and driver. The existence check matches
     * DATASOURCE_ID alone while the update also filters by the current workspace. A null URL is
     * stored as "?", and name, id and URL are cut to 255, 255 and 1024 characters.
     */
    private void createDataSourceIfNeeded(QMDBModel model, Connection dbConnection,
                                          QMMDataSourceInfo dataSourceInfo) throws DBException, SQLException {
        boolean dataSourceExists = checkIfDataSourceExists(model, dbConnection, dataSourceInfo.getContainerId());
        String connectionURL = dataSourceInfo.getConnectionUrl() == null ? "?" : dataSourceInfo.getConnectionUrl();
        Long workspaceId = model.getWorkspaceId();

        if (!dataSourceExists) {
            JDBCUtils.executeSQL(dbConnection,
                "INSERT INTO {table_prefix}QM_DATASOURCE (WORKSPACE_ID,DATASOURCE_ID,NAME,URL,DRIVER,UPDATE_TIME) " +
                    "VALUES(?,?,?,?,?,CURRENT_TIMESTAMP)",
                workspaceId,
                CommonUtils.truncateString(dataSourceInfo.getContainerId(), 255),
                CommonUtils.truncateString(dataSourceInfo.getContainerName(), 255),
                CommonUtils.truncateString(CommonUtils.notEmpty(connectionURL), 1024),
                dataSourceInfo.getDriverId());
        } else {
            // Update name, URL and driver
            JDBCUtils.executeSQL(dbConnection,
                "UPDATE {table_prefix}QM_DATASOURCE SET NAME=?,URL=?,DRIVER=?,UPDATE_TIME=CURRENT_TIMESTAMP " +
                    "WHERE WORKSPACE_ID=? AND DATASOURCE_ID=?",
                CommonUtils.truncateString(dataSourceInfo.getContainerName(), 255),
                CommonUtils.truncateString(CommonUtils.notEmpty(connectionURL), 1024),
                dataSourceInfo.getDriverId(), workspaceId,
                CommonUtils.truncateString(dataSourceInfo.getContainerId(), 255));
        }
    }
    
    /**
     * Existence test by DATASOURCE_ID across all workspaces; SQL failures become DBException.
     */
    private boolean checkIfDataSourceExists(QMDBModel model, Connection dbCon, String dataSourceId) throws DBException {
        try (PreparedStatement stmt = dbCon.prepareStatement(
            "SELECT 1 FROM {table_prefix}QM_DATASOURCE WHERE DATASOURCE_ID=?"))
        {
            stmt.setString(1, dataSourceId);
            try (ResultSet dbResult = stmt.executeQuery()) {
                return dbResult.next();
            }
        } catch (SQLException e) {
            throw new DBException("Error checking if datasource exists: " + e.getMessage(), e);
        }
    }

    /**
     * Sets DISCONNECT_TIME from the local clock, not the event time, then drops the cached id so
     * the key can map to a new row later.
     */
    private void closeConnectionInfo(Connection dbConnection, Long sessionId,
                                     QMMConnectionInfo connectionInfo) throws SQLException, DBException {
        Long connectionId = getConnectionId(dbConnection, sessionId, connectionInfo);
        if (connectionId == null) {
            log.debug("Can't find QMDB connection info " + connectionInfo.getContainerId() + " for close");
            return;
        }
        JDBCUtils.executeSQL(dbConnection,
            "UPDATE {table_prefix}QM_CONNECTION SET DISCONNECT_TIME=? WHERE CONNECTION_ID=?", new Timestamp(System.currentTimeMillis()), connectionId);
        
        connectionMap.remove(makeConnectionKey(sessionId, connectionInfo));
    }
    
    /**
     * Returns the open CONNECTION_ID for this session and connection, first from the map, then by
     * query. The query adds project, instance and context conditions only when those values are
     * present; an id found by query is not put into the map.
     */
    private Long getConnectionId(Connection dbConnection, Long sessionId, QMMConnectionInfo connectionInfo) throws SQLException, DBException {
        String connectionKey = makeConnectionKey(sessionId, connectionInfo);
        if (connectionMap.containsKey(connectionKey)) {
            return connectionMap.get(connectionKey);
        }
        String sqlScript = "SELECT CONNECTION_ID FROM {table_prefix}QM_CONNECTION " +
            "WHERE DATASOURCE_ID=? AND SESSION_ID=? AND DISCONNECT_TIME IS NULL";

        List<Object> params = new ArrayList<>();
        params.add(connectionInfo.getContainerId());
        params.add(sessionId);
        
        Long projectId = getProjectId(connectionInfo);
        if (projectId != null) {
            sqlScript += " AND PROJECT_ID=?";
            params.add(projectId);
        }
        if (connectionInfo.getInstanceId() != null) {
            sqlScript += " AND INSTANCE_ID=?";
            params.add(connectionInfo.getInstanceId());
        }
        if (connectionInfo.getContextName() != null) {
            sqlScript += " AND CONTEXT_NAME=?";
            params.add(connectionInfo.getContextName());
        }

        return JDBCUtils.executeQuery(dbConnection, sqlScript, params.toArray());
    }


    /**
     * Inserts a QM_USER_SESSION row and returns its generated SESSION_ID.
     */
    private long createUserSession(Connection dbConnection, Long runId, Long userId, String sessionId, String userIp) throws SQLException {
        return JDBCUtils.executeInsertAutoIncrement(dbConnection,
            "INSERT INTO {table_prefix}QM_USER_SESSION (RUN_ID,APP_SESSION_ID,USER_ID,USER_IP,START_TIME) VALUES(?,?,?,?,CURRENT_TIMESTAMP)",
            "SESSION_ID",
            runId,
            sessionId,
            userId,
            userIp
        );
    }

    /**
     * Returns null only for an empty id. A SQL error during lookup is logged and then reported the
     * same way as an unknown session, with a DBException.
     */
    protected QMDBUserSessionRecord getUserSessionRecord(Connection dbConnection, String qmAppSessionId) throws DBException {
        if (CommonUtils.isEmpty(qmAppSessionId)) {
            return null;
        }

        QMDBUserSessionRecord userSession = null;
        try {
            userSession = findUserSession(dbConnection, qmAppSessionId);
        } catch (SQLException e) {
            log.error("Error during find qm session", e);
        }

        if (userSession == null) {
            throw new DBException("Session not found in qm: " + qmAppSessionId);
        }
        return userSession;
    }

    /**
     * Cache first, then database; the whole lookup runs under the cache lock so concurrent callers
     * for the same id do not both query. A found record is cached; an unknown id returns null and
     * is not cached.
     */
    private QMDBUserSessionRecord findUserSession(
        Connection dbConnection,
        String appSessionId
    ) throws SQLException {
        synchronized (qmUserSessionCache) {
            if (qmUserSessionCache.containsKey(appSessionId)) {
                return qmUserSessionCache.get(appSessionId);
            } else {
                // Load session from database
                try (PreparedStatement dbStat = dbConnection.prepareStatement(
                    "SELECT US.USER_ID,US.SESSION_ID,US.USER_IP,U.USER_NAME FROM {table_prefix}QM_USER_SESSION US\n" +
                        "JOIN {table_prefix}QM_USER U ON U.USER_ID=US.USER_ID\n" +
                        "WHERE APP_SESSION_ID=?"))
                {
                    dbStat.setObject(1, appSessionId);
                    try (ResultSet resultSet = dbStat.executeQuery()) {
                        if (resultSet.next()) {
                            long userId = resultSet.getLong(1);
                            long sessionId = resultSet.getLong(2);
                            String userIp = resultSet.getString(3);
                            String userName = resultSet.getString(4);
                            QMDBUserSessionRecord record = new QMDBUserSessionRecord(
                                new QMMUserInfo(userId, userName),
                                sessionId,
                                userIp
                            );
                            qmUserSessionCache.put(appSessionId, record);
                            return record;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Polls the application for its QM session id every 100 ms, about 3000 tries in the
     * five-minute limit. Throws QMUnavailableException as soon as the runtime state reports the
     * query manager unavailable, and returns null after the limit or when the application is not a
     * session provider.
     */
    private String tryToGetQmSessionId() throws DBException {
        if (DBWorkbench.getPlatform().getApplication() instanceof QMSessionProvider qmSessionProvider) {
            QMRuntimeState qmRuntimeState = DBUtils.getAdapter(QMRuntimeState.class, DBWorkbench.getPlatform().getApplication());
            long startTime = System.currentTimeMillis();
            String qmSessionId;
            do {
                if (qmRuntimeState != null && qmRuntimeState.isQueryManagerUnavailable()) {
                    throw new QMUnavailableException();
                }
                qmSessionId = qmSessionProvider.getQueryManagerSessionId();
                if (qmSessionId != null) {
                    return qmSessionId;
                }
                RuntimeUtils.pause(100);
            } while (System.currentTimeMillis() - startTime < QM_SESSION_ID_WAITING_TIME);

            return qmSessionId;
        }
        return null;
    }

    @Override
    public void dispose() {

    }

    /**
     * Finds or creates the QM_QUERY id for a text. Rows are matched by hash among the user's and
     * user-less rows, then by full text, so two texts with the same hash keep separate rows. It
     * uses its own connection from the model, not the caller's.
     */
    private long getQueryId(long userId, String query) throws SQLException, DBException {
        long hashCode = QMDBUtils.getHashCode(query);
        try (Connection dbCon = getModel().getDatabaseConnection()) {
            try (PreparedStatement dbStatQueryRead = dbCon.prepareStatement(
                "SELECT QUERY_ID,QUERY_TEXT FROM {table_prefix}QM_QUERY WHERE (USER_ID IS NULL OR USER_ID=?) AND QUERY_HASH=?"))
            {
                dbStatQueryRead.setLong(1, userId);
                dbStatQueryRead.setLong(2, hashCode);

                try (ResultSet dbResult = dbStatQueryRead.executeQuery()) {
                    while (dbResult.next()) {
                        String storedText = dbResult.getString(2);
                        if (storedText.equals(query)) {
                            return dbResult.getLong(1);
                        }
                    }
                }
            }
            // Not found - create it
            try (PreparedStatement dbStatQueryWrite = dbCon.prepareStatement(
                "INSERT INTO {table_prefix}QM_QUERY(USER_ID,QUERY_HASH,QUERY_TEXT) VALUES(?,?,?)",
                JDBCUtils.getColumnList("QUERY_ID")))
            {
                dbStatQueryWrite.setLong(1, userId);
                dbStatQueryWrite.setLong(2, hashCode);
                dbStatQueryWrite.setString(3, query);
                dbStatQueryWrite.execute();

                return JDBCUtils.getGeneratedKey(dbStatQueryWrite);
            }
        }
    }

    @Override
    public String openSession(QMSessionInfo sessionInfo) throws DBException {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            long userId = model.findOrCreateUser(
                sessionInfo.getUserName(),
                sessionInfo.getUserDomain()
            );

            String qmSessionId = UUID.randomUUID().toString();
            // Square brackets are stripped from the IP, e.g. "[::1]" becomes "::1".
            String userIp = sessionInfo.getUserIp() != null ? sessionInfo.getUserIp().replaceAll("[\\[\\]]", "")
                : null;
            long sessionId = createUserSession(
                dbCon,
                model.getRunId(),
                userId,
                qmSessionId,
                userIp
            );

            synchronized (qmUserSessionCache) {
                qmUserSessionCache.put(qmSessionId, new QMDBUserSessionRecord(
                    new QMMUserInfo(userId, sessionInfo.getUserName()),
                    sessionId,
                    userIp));
                return qmSessionId;
            }
        } catch (SQLException e) {
            throw new DBException("Error during open new qm session", e);
        }
    }

    @Override
    public void closeSession(String appSessionId) {
        synchronized (qmUserSessionCache) {
            qmUserSessionCache.remove(appSessionId);
        }
    }

    /**
     * Joins container id, instance id, context name, QM session id and project id with ':'; null
     * parts become the text "null", e.g. "ds1:null:main:42:p1".
     */
    private static String makeConnectionKey(Long sessionId, QMMConnectionInfo connectionInfo) {
        return connectionInfo.getContainerId() + ":" +
            connectionInfo.getInstanceId() + ":" +
            connectionInfo.getContextName() + ":" +
            sessionId + ":" +
            connectionInfo.getProjectInfo().getId();
    }

    /**
     * Rebuilds a connection info object for history reads from stored data source and project
     * rows, cached by connection id. eventStart is passed for both time arguments, and a cached
     * object is returned as first built, whatever arguments later calls pass.
     */
    public QMMConnectionInfo getConnectionInfo(
        Connection dbConnection,
        long projectId,
        long connectionId,
        String containerId,
        String instanceId,
        String contextName,
        long eventStart
    ) throws DBException {
        synchronized (connectionCache) {
            QMMConnectionInfo connectionInfo = connectionCache.get(connectionId);
            if (connectionInfo == null) {
                DataSourceInfo dataSourceInfo = getDataSourceInfo(dbConnection, containerId);
                
                QMMProjectInfo projectInfo = getProjectInfo(dbConnection, projectId);
        
                final DBPConnectionConfiguration config = new DBPConnectionConfiguration();
                config.setUrl(dataSourceInfo.getUrl());
                connectionInfo = new QMMConnectionInfo(
                    eventStart, eventStart,
                    projectInfo,
                    containerId,
                    dataSourceInfo.getName(),
                    dataSourceInfo.getDriverID(),
                    config,
                    instanceId,
                    contextName,
                    false
                );
                connectionCache.put(connectionId, connectionInfo);
            }
            return connectionInfo;
        }
    }

    /**
     * Reads the QM_DATASOURCE row once per container id; a missing row yields and caches a
     * DataSourceInfo holding only the id.
     */
    private DataSourceInfo getDataSourceInfo(Connection dbConnection, String containerId) throws DBException {
        synchronized (dataSourceCache) {
            DataSourceInfo dataSourceInfo = dataSourceCache.get(containerId);
            if (dataSourceInfo == null) {
                try (PreparedStatement stmt = dbConnection.prepareStatement(
                    "SELECT * FROM {table_prefix}QM_DATASOURCE WHERE DATASOURCE_ID=?"))
                {
                    stmt.setString(1, containerId);
                    try (ResultSet dbResult = stmt.executeQuery()) {
                        if (dbResult.next()) {
                            final String name = dbResult.getString("NAME");
                            final String url = dbResult.getString("URL");
                            final String driverID = dbResult.getString("DRIVER");
                            dataSourceInfo = new DataSourceInfo(containerId, driverID, name, url);
                        } else {
                            dataSourceInfo = new DataSourceInfo(containerId);
                        }
                    }
                } catch (SQLException e) {
                    throw new DBException("Error reading datasource info", e);
                }
                dataSourceCache.put(containerId, dataSourceInfo);
            }
            return dataSourceInfo;
        }
    }

    /**
     * Resolves a project's numeric id, creating the project row on first use; the result,
     * including null, is cached by the project's unique id.
     */
    private synchronized Long getProjectId(QMMConnectionInfo connectionInfo) throws SQLException, DBException {
        QMMProjectInfo projectInfo = connectionInfo.getProjectInfo();
        String projectUniqueName = projectInfo.getId();
        synchronized (projectIdsCache) {
            if (projectIdsCache.containsKey(projectUniqueName)) {
                return projectIdsCache.get(projectUniqueName);
            }
            Long projectId = getModel().findOrCreateQMDBeaverProject(projectInfo);
            projectIdsCache.put(projectUniqueName, projectId);
            return projectId;
        }
    }
    
    /**
     * In distributed mode a stored PROJECT_NAME containing '_' is turned into a display name with
     * RMUtils.getProjectName, while the raw value stays the id. A missing row gives an empty
     * project info.
     */
    private QMMProjectInfo getProjectInfo(Connection dbConnection, Long projectId) throws DBException {
        synchronized (projectCache) {
            QMMProjectInfo projectInfo = projectCache.get(projectId);
            if (projectInfo != null) {
                return projectInfo;
            }
            try (PreparedStatement stmt = dbConnection.prepareStatement(
                "SELECT * FROM {table_prefix}QM_DBEAVER_PROJECT WHERE PROJECT_ID=?"))
            {
                stmt.setLong(1, projectId);
                try (ResultSet dbResult = stmt.executeQuery()) {
                    if (dbResult.next()) {
                        String projectIdString = dbResult.getString("PROJECT_NAME");
                        String projectName = projectIdString;
                        if (DBWorkbench.isDistributed() && projectIdString.contains("_")) {
                            projectName = RMUtils.getProjectName(projectName);
                        }
                        projectInfo = QMMProjectInfo.builder()
                            .setId(projectIdString)
                            .setName(projectName)
                            .setPath(dbResult.getString("PROJECT_PATH"))
                            .setAnonymous(dbResult.getBoolean("IS_ANONYMOUS"))
                            .build();
                    } else {
                        projectInfo = QMMProjectInfo.builder().build();
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Error reading project info", e);
            }

            projectCache.put(projectId, projectInfo);
            return projectInfo;
        }
    }

    /**
     * Returns the user's completion history for one data source, logical name, catalog and schema,
     * newest first. Catalog and schema go through the same CommonUtils.notEmpty call as in
     * saveSmartCompletionHistory, so rows written there are matched.
     */
    public List<QMTranslationHistoryItem> readSmartCompletionHistory(
        String sessionId, String dataSourceId, String logicalDataSourceName, String currentCatalog, String currentSchema, int maxCount)
        throws DBException {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            long userId = getUserBySession(sessionId, model, dbCon).userId();

            try (PreparedStatement stmt = dbCon.prepareStatement(
                "SELECT COMPLETION_ID,NATURAL_TEXT,SQL_TEXT,LAST_COMPLETION_TIME FROM {table_prefix}QM_AI_COMPLETION_HISTORY " +
                    "WHERE USER_ID=? AND DATASOURCE_ID=? AND LOGICAL_DATASOURCE_NAME=? AND DEFAULT_CATALOG=? AND DEFAULT_SCHEMA=? " +
                    "ORDER BY LAST_COMPLETION_TIME DESC"))
            {
                stmt.setLong(1, userId);
                stmt.setString(2, dataSourceId);
                stmt.setString(3, logicalDataSourceName);
                stmt.setString(4, CommonUtils.notEmpty(currentCatalog));
                stmt.setString(5, CommonUtils.notEmpty(currentSchema));
                // A maxCount of 0 or less means no limit; a driver that rejects setMaxRows is
                // ignored and all rows are read.
                if (maxCount > 0) {
                    try {
                        stmt.setMaxRows(maxCount);
                    } catch (SQLException e) {
                        // just ignore
                        log.debug(e.getMessage());
                    }
                }
                try (ResultSet dbResult = stmt.executeQuery()) {
                    List<QMTranslationHistoryItem> items = new ArrayList<>();
                    while (dbResult.next()) {
                        QMTranslationHistoryItem item = new QMTranslationHistoryItem();
                        item.setId(dbResult.getString(1));
                        item.setNaturalText(dbResult.getString(2));
                        item.setCompletionText(dbResult.getString(3));
                        item.setTime(dbResult.getTimestamp(4));
                        items.add(item);
                    }
                    return items;
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error reading smart completion history", e);
        }
    }

    /**
     * Returns the user of a session from the cache, else through getUserSessionRecord, which
     * itself throws for an unknown non-empty id; the null check covers an empty session id.
     */
    public QMMUserInfo getUserBySession(String sessionId, QMDBModel model, Connection dbConnection)
        throws DBException {
        synchronized (qmUserSessionCache) {
            QMDBUserSessionRecord userSessionRecord = qmUserSessionCache.get(sessionId);
            if (userSessionRecord != null) {
                return userSessionRecord.userInfo();
            }
        }
        final QMDBUserSessionRecord userSessionRecord = getUserSessionRecord(dbConnection, sessionId);
        if (userSessionRecord == null) {
            throw new DBException("Cannot find connection ID for session " + sessionId);
        }
        return userSessionRecord.userInfo();
    }

    /**
     * Records a natural-language to SQL completion: a row with the same user, data source, logical
     * name, catalog, schema and natural text gets its count incremented and last time updated;
     * otherwise a row with count 1 is inserted.
     */
    public void saveSmartCompletionHistory(String sessionId, String dataSourceId, String logicalDataSourceName, String currentCatalog, String currentSchema, String naturalText, String sqlText) throws DBException {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            long userId = getUserBySession(sessionId, model, dbCon).userId();
            long completionId = -1;
            // The text comparison fragment comes from the database dialect and must contain
            // exactly one placeholder, bound as the sixth parameter.
            try (PreparedStatement stmt = dbCon.prepareStatement(
                ("""
                    SELECT COMPLETION_ID FROM {table_prefix}QM_AI_COMPLETION_HISTORY
                    WHERE USER_ID=? AND DATASOURCE_ID=? AND LOGICAL_DATASOURCE_NAME=?
                    AND DEFAULT_CATALOG=? AND DEFAULT_SCHEMA=? AND %s""")
                    .formatted(model.getDialect().getClobComparingPart("NATURAL_TEXT"))))
            {
                stmt.setLong(1, userId);
                stmt.setString(2, dataSourceId);
                stmt.setString(3, logicalDataSourceName);
                stmt.setString(4, CommonUtils.notEmpty(currentCatalog));
                stmt.setString(5, CommonUtils.notEmpty(currentSchema));
                stmt.setString(6, naturalText);
                try (ResultSet dbResult = stmt.executeQuery()) {
                    if (dbResult.next()) {
                        completionId = dbResult.getLong(1);
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Error reading completion info", e);
            }

            // -1 marks that no matching row was found.
            if (completionId == -1) {
                // New completion
                try (PreparedStatement stmt = dbCon.prepareStatement(
                    "INSERT INTO {table_prefix}QM_AI_COMPLETION_HISTORY " +
                        "(USER_ID,DATASOURCE_ID,LOGICAL_DATASOURCE_NAME,DEFAULT_CATALOG,DEFAULT_SCHEMA," +
                        "NATURAL_TEXT,SQL_TEXT,FIRST_COMPLETION_TIME,LAST_COMPLETION_TIME,COMPLETION_COUNT) " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?)"))
                {
                    stmt.setLong(1, userId);
                    stmt.setString(2, dataSourceId);
                    stmt.setString(3, logicalDataSourceName);
                    stmt.setString(4, CommonUtils.notEmpty(currentCatalog));
                    stmt.setString(5, CommonUtils.notEmpty(currentSchema));
                    stmt.setString(6, naturalText);
                    stmt.setString(7, sqlText);
                    stmt.setTimestamp(8, new Timestamp(System.currentTimeMillis()));
                    stmt.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
                    stmt.setInt(10, 1);
                    stmt.execute();
                } catch (SQLException e) {
                    throw new DBException("Error inserting smart completion info: " + e.getMessage(), e);
                }
            } else {
                try (PreparedStatement stmt = dbCon.prepareStatement(
                    "UPDATE {table_prefix}QM_AI_COMPLETION_HISTORY " +
                        "SET LAST_COMPLETION_TIME=?,COMPLETION_COUNT=COMPLETION_COUNT+1 " +
                        "WHERE USER_ID=? AND COMPLETION_ID=?"))
                {
                    stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                    stmt.setLong(2, userId);
                    stmt.setLong(3, completionId);
                    stmt.execute();
                } catch (SQLException e) {
                    throw new DBException("Error inserting smart completion info: " + e.getMessage(), e);
                }
            }
        } catch (SQLException e) {
            throw new DBException("Error saving smart completion info: " + e.getMessage(), e);
        }
    }

    /**
     * Logs a failed connection attempt for the session's user, creating or refreshing the data
     * source row first. Error messages are cut to 128 characters, and null or blank messages are
     * stored as an empty string.
     */
    public void saveDataSourceConnectError(
        String sessionId, QMMDataSourceConnectErrorInfo dataSourceInfo) throws DBException
    {
        QMDBModel model = getModel();
        try (Connection dbCon = model.getDatabaseConnection()) {
            long userId = getUserBySession(sessionId, model, dbCon).userId();

            // Make sure datasource exists in DB
            createDataSourceIfNeeded(model, dbCon, dataSourceInfo);
            
            try (PreparedStatement stmt = dbCon.prepareStatement("""
                INSERT INTO {table_prefix}QM_CONNECT_ERROR
                (DATASOURCE_ID,USER_ID,CONNECTION_TIME,ERROR_TYPE,ERROR_MESSAGE)
                VALUES(?,?,?,?,?)"""))
            {
                stmt.setString(1, dataSourceInfo.getContainerId());
                stmt.setLong(2, userId);
                stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                stmt.setString(4, dataSourceInfo.getErrorType());
                String errorMessage = dataSourceInfo.getErrorMessage();
                stmt.setString(
                    5, (errorMessage != null && !errorMessage.isBlank() ?
                        CommonUtils.truncateString(errorMessage, 128) : ""));
                stmt.execute();
            }
        } catch (SQLException e) {
            throw new DBException("Error saving data source connect error: " + e.getMessage(), e);
        }
    }

    @Override
    public DBPConnectionInformation getInternalDatabaseInformation() {
        // Returns the model's metadata information about the internal database.
        return getModel().getMetaDataInfo();
    }

    @Override
    public String ping() {
        // Returns a fixed string, without touching the database.
        return "pong (QM)";
    }

    /**
     * Builds a conversation from one QM_AI_CONVERSATION row with a mutable empty message list for
     * findConversations to fill. An unparsable DATASOURCE_ID becomes a null data source with a
     * debug log, and the context is built from CONTEXT_JSON with an empty object set.
     */
    private QMAIConversationHistory mapRowToChatHistory(ResultSet resultSet) throws SQLException {
        String datasourceId = resultSet.getString("DATASOURCE_ID");
        QMAIDataSource dataSource = QMAIDataSource.fromString(datasourceId);
        if (dataSource == null && datasourceId != null) {
            log.debug("Failed to parse datasource id " + datasourceId);
        }
        return new QMAIConversationHistory(
                resultSet.getString("CONVERSATION_ID"),
                resultSet.getString("CAPTION"),
                resultSet.getString("PROMPT_ID"),
                dataSource,
                new ArrayList<>(),
                new QMAIContext(resultSet.getString("CONTEXT_JSON"),Set.of()),
                resultSet.getString("PROFILE_ID"),
                resultSet.getString("ENGINE_ID"),
                resultSet.getInt("NEXT_MESSAGE_ID"),
                CommonUtils.equalObjects(resultSet.getString("IS_DELETED"), BOOL_YES)
            );
    }

    /**
     * Inline images are decoded first; when an artifact reference exists and a store is
     * configured, the stored batch replaces them. The load's completeness flag is not checked
     * here. An unknown or null role falls back to USER.
     */
    private QMAIChatMessage mapRowToChatMessage(ResultSet rs, List<QMAIMessageMeta> meta)
        throws SQLException
    {
        List<AIImageAttachment> images = loadInlineImages(rs.getString("IMAGES"));
        String reference = rs.getString("IMAGE_ARTIFACTS");
        if (reference != null) {
            QMChatImageArtifacts artifacts = getModel().getAIChatImageArtifacts();
            if (artifacts != null) {
                images = artifacts.load(rs.getString("CONVERSATION_ID"), reference).images();
            }
        }
        return new QMAIChatMessage(
            rs.getInt("MESSAGE_ID"),
            rs.getString("CONTENT"),
            rs.getString("DISPLAY_MESSAGE"),
            CommonUtils.valueOf(QMAIChatRole.class,rs.getString("MESSAGE_ROLE"),QMAIChatRole.USER),
            rs.getString("FUNCTION_CALL"),
            rs.getString("FUNCTION_RESULT"),
            mapToInstant(rs.getTimestamp("SENT_AT")),
            CommonUtils.equalObjects(rs.getString("IS_DELETED"), BOOL_YES),
            meta,
            images
        );
    }

    /**
     * Decodes and validates inline image JSON. It returns null for a null column, for JSON that
     * decodes to null, and after a logged warning when parsing or validation fails; otherwise it
     * returns an unmodifiable copy.
     */
    private static List<AIImageAttachment> loadInlineImages(String value) {
        if (value == null) {
            return null;
        }
        try {
            List<AIImageAttachment> images = JSONUtils.GSON.fromJson(
                value,
                new TypeToken<List<AIImageAttachment>>(){}.getType()
            );
            if (images == null) {
                return null;
            }
            AIImageAttachment.validateImages(images);
            return List.copyOf(images);
        } catch (IllegalArgumentException | JsonParseException e) {
            log.warn("Cannot read inline AI chat images", e);
            return null;
        }
    }

    /**
     * Inverse of the metrics insert in saveAIChatMessages: TIME_SPENT milliseconds become a
     * Duration and RESPONSE_METADATA JSON becomes a string map.
     */
    private QMAIMessageMeta mapRowToMessageMeta(ResultSet resultSet) throws SQLException {
        return new QMAIMessageMeta(
            resultSet.getString("TYPE"),
            resultSet.getString("ENGINE_ID"),
            resultSet.getString("MODEL_ID"),
            resultSet.getInt("SYSTEM_PROMPT_LENGTH"),
            Duration.ofMillis(resultSet.getLong("TIME_SPENT")),
            resultSet.getInt("TOTAL_INPUT_TOKENS"),
            resultSet.getInt("CACHED_TOKENS"),
            resultSet.getInt("TOTAL_OUTPUT_TOKENS"),
            resultSet.getInt("REASONING_TOKENS"),
            JSONUtils.GSON.fromJson(resultSet.getString("RESPONSE_METADATA"),new TypeToken<Map<String,String>>(){}.getType())
        );
    }

    /**
     * Null-preserving conversion, so optional times reach the database as SQL NULL.
     */
    private static Timestamp mapToTimestamp(Instant instant) {
        return instant != null ? Timestamp.from(instant) : null;
    }

    /**
     * Null-preserving conversion for nullable timestamp columns.
     */
    private static Instant mapToInstant(Timestamp timestamp) {
        return timestamp != null ? timestamp.toInstant() : null;
    }

    /**
     * Map key for metrics by message; record equality over both fields lets a key built from a
     * message row find the list built from metrics rows.
     */
    private record QMAIMessageKey(String conversationId, int messageId) {
    }

}
