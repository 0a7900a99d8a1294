/* Stand-in for the host application's API (not the real host code): an AI chat conversation with its messages. */
package org.jkiss.dbeaver.model.ai.qm;

import java.util.List;

public class QMAIConversationHistory {
    private final String id;
    private final String caption;
    private final String promptGeneratorId;
    private final QMAIDataSource dataSource;
    private final List<QMAIChatMessage> messages;
    private final QMAIContext context;
    private final String profileId;
    private final String engineId;
    private final int nextMessageId;
    private final boolean deleted;
    private boolean imagesLoaded;

    public QMAIConversationHistory(
        String id,
        String caption,
        String promptGeneratorId,
        QMAIDataSource dataSource,
        List<QMAIChatMessage> messages,
        QMAIContext context,
        String profileId,
        String engineId,
        int nextMessageId,
        boolean deleted
    ) {
        this.id = id;
        this.caption = caption;
        this.promptGeneratorId = promptGeneratorId;
        this.dataSource = dataSource;
        this.messages = messages;
        this.context = context;
        this.profileId = profileId;
        this.engineId = engineId;
        this.nextMessageId = nextMessageId;
        this.deleted = deleted;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public String getPromptGeneratorId() {
        return promptGeneratorId;
    }

    public QMAIDataSource getDataSource() {
        return dataSource;
    }

    public List<QMAIChatMessage> getMessages() {
        return messages;
    }

    public QMAIContext getContext() {
        return context;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getEngineId() {
        return engineId;
    }

    public int getNextMessageId() {
        return nextMessageId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isImagesLoaded() {
        return imagesLoaded;
    }

    public void setImagesLoaded(boolean imagesLoaded) {
        this.imagesLoaded = imagesLoaded;
    }
}
