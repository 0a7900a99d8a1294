/* Stand-in for the host application's API (not the real host code): the user a session belongs to. */
package org.jkiss.dbeaver.model.auth;

public class SMSessionPrincipal {

    private final String userName;
    private final String userDomain;

    public SMSessionPrincipal(String userName, String userDomain) {
        this.userName = userName;
        this.userDomain = userDomain;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserDomain() {
        return userDomain;
    }
}
