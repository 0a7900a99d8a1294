/* Stand-in for the host application's API (not the real host code): a user session with its principal. */
package org.jkiss.dbeaver.model.auth;

public class SMSession {

    private final SMSessionPrincipal sessionPrincipal;

    public SMSession(SMSessionPrincipal sessionPrincipal) {
        this.sessionPrincipal = sessionPrincipal;
    }

    public SMSessionPrincipal getSessionPrincipal() {
        return sessionPrincipal;
    }
}
