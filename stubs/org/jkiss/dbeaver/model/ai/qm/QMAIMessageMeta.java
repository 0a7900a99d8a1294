/* Stand-in for the host application's API (not the real host code): metrics of one AI request behind a chat message. */
package org.jkiss.dbeaver.model.ai.qm;

import java.time.Duration;
import java.util.Map;

public record QMAIMessageMeta(
    String type,
    String engineId,
    String modelId,
    int systemPromptLength,
    Duration timeSpent,
    int totalInputTokens,
    int cachedTokens,
    int totalOutputTokens,
    int reasoningTokens,
    Map<String, String> responseMetadata
) {
    public QMAIMessageMeta {
        // Storage keeps an empty map as no value, so no value reads back as an empty map.
        responseMetadata = responseMetadata == null ? Map.of() : responseMetadata;
    }
}
