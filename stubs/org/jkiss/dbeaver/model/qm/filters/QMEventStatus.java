/* Stand-in for the host application's API (not the real host code): outcome of a history statement. */
package org.jkiss.dbeaver.model.qm.filters;

public enum QMEventStatus {
    SUCCESS,
    FAILED
}
