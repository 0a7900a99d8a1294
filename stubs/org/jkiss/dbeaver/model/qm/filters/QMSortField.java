/* Stand-in for the host application's API (not the real host code): the column history events are sorted by. */
package org.jkiss.dbeaver.model.qm.filters;

public enum QMSortField {
    DATE,
    USER,
    DRIVER,
    QUERY_TEXT
}
