/* Stand-in for the host application's API (not the real host code): the query manager cannot be used. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.DBException;

public class QMUnavailableException extends DBException {

    public QMUnavailableException() {
        this("Query manager is not available");
    }

    public QMUnavailableException(String message) {
        super(message);
    }

    public QMUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
