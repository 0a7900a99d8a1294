/* Stand-in for the host application's API (not the real host code): the user a QM session is opened for. */
package org.jkiss.dbeaver.model.qm;

public class QMSessionInfo {

    private final String userName;
    private final String userDomain;
    private final String userIp;

    public QMSessionInfo(String userName, String userDomain, String userIp) {
        this.userName = userName;
        this.userDomain = userDomain;
        this.userIp = userIp;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public String getUserIp() {
        return userIp;
    }
}
