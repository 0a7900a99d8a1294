/* Stand-in for the host application's API (not the real host code): persistent storage of AI chat conversations. */
package org.jkiss.dbeaver.model.ai.qm;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;

public interface AIChatStorage {
    List<QMAIConversationHistory> findConversations(String sessionId) throws DBException;

    List<QMAIConversationHistory> findConversationSummaries(String sessionId) throws DBException;

    Map<Integer, List<AIImageAttachment>> findConversationImages(String sessionId, UUID conversationId) throws DBException;

    void saveConversation(String sessionId, QMAIConversationHistory chat) throws DBException;

    void appendMessages(String conversationId, List<QMAIChatMessage> messages) throws DBException;

    void deleteMessage(String conversationId, int messageId) throws DBException;

    void extendContext(String conversationId, Set<QMAIContextObject> extra) throws DBException;

    void deleteConversation(String conversationId) throws DBException;

    void changeConversationProfile(String conversationId, String profileId, String engineId) throws DBException;

    void renameConversation(String conversationId, String newName) throws DBException;

    List<QMAIMessageMeta> getConversationHistoryMeta(UUID conversationId) throws DBException;

    List<QMAIMessageMeta> getConversationHistoryMeta(String sessionId, String engineId, Instant from, Instant to) throws DBException;
}
