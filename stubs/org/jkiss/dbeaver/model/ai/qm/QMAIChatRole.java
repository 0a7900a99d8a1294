/* Stand-in for the host application's API (not the real host code): the author of an AI chat message. */
package org.jkiss.dbeaver.model.ai.qm;

public enum QMAIChatRole {
    USER,
    ASSISTANT
}
