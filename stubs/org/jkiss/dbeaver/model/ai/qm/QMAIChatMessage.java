/* Stand-in for the host application's API (not the real host code): one stored AI chat message. */
package org.jkiss.dbeaver.model.ai.qm;

import java.time.Instant;
import java.util.List;

import org.jkiss.dbeaver.model.ai.AIImageAttachment;

public record QMAIChatMessage(
    int id,
    String content,
    String displayMessage,
    QMAIChatRole role,
    String functionCall,
    String functionResult,
    Instant timestamp,
    boolean deleted,
    List<QMAIMessageMeta> meta,
    List<AIImageAttachment> images
) {
}
