/* Stand-in for the host application's API (not the real host code): an application that knows its QM session id. */
package org.jkiss.dbeaver.model.qm;

public interface QMSessionProvider {

    /** The application's QM session id, or null while it has none yet. */
    String getQueryManagerSessionId();
}
