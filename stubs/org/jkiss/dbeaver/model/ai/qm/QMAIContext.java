/* Stand-in for the host application's API (not the real host code): the context of an AI chat (JSON settings and database objects). */
package org.jkiss.dbeaver.model.ai.qm;

import java.util.Set;

public class QMAIContext {
    private final String contextJson;
    private final Set<QMAIContextObject> objects;

    public QMAIContext(String contextJson, Set<QMAIContextObject> objects) {
        this.contextJson = contextJson;
        this.objects = objects;
    }

    public String getContextJson() {
        return contextJson;
    }

    public Set<QMAIContextObject> getObjects() {
        return objects;
    }
}
