/* Stand-in for the host application's API (not the real host code): event criteria plus the users and client addresses to read. */
package org.jkiss.dbeaver.model.qm.filters;

import java.util.Set;

public class QMAdminEventCriteria {

    private final QMEventCriteria criteria;
    private final Set<String> users;
    private final Set<String> ipAddresses;

    public QMAdminEventCriteria(QMEventCriteria criteria, Set<String> users, Set<String> ipAddresses) {
        this.criteria = criteria;
        this.users = users;
        this.ipAddresses = ipAddresses;
    }

    public QMEventCriteria getCriteria() {
        return criteria;
    }

    /** User names (QM_USER.USER_NAME). */
    public Set<String> getUsers() {
        return users;
    }

    public boolean hasUsers() {
        return users != null && !users.isEmpty();
    }

    public Set<String> getIpAddresses() {
        return ipAddresses;
    }
}
