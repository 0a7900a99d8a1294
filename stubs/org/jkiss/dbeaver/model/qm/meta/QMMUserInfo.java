/* Stand-in for the host application's API (not the real host code): a QM database user (id and name). */
package org.jkiss.dbeaver.model.qm.meta;

public record QMMUserInfo(long userId, String userName) {
}
