/* Stand-in for the host application's API (not the real host code): user-visible texts of the AI chat. */
package org.jkiss.dbeaver.model.ai.internal;

public final class AIChatMessages {
    public static final String ai_chat_images_unavailable_title = "AI chat images unavailable";
    public static final String ai_chat_images_unavailable_message = "Some images of this AI chat could not be loaded.";

    private AIChatMessages() {
    }
}
