/*
 * Signals that the query manager database cannot be used because a newer product version created
 * it. The no-argument and cause-only constructors use DEFAULT_MESSAGE.
 */
package com.renritor.ee.qm;

import org.jkiss.dbeaver.model.qm.QMUnavailableException;

/**
 * Occurs that QM database was created by newer product version.
 */
public class QMIncompatibleDatabaseException extends QMUnavailableException {

    public static final String DEFAULT_MESSAGE =
        "QMDB data was created by a newer DBeaver version and is not supported by this client";

    public QMIncompatibleDatabaseException() {
        this(DEFAULT_MESSAGE);
    }

    /**
     * Protected, so only subclasses can supply a message without a cause.
     */
    protected QMIncompatibleDatabaseException(String message) {
        super(message);
    }

    public QMIncompatibleDatabaseException(Throwable e) {
        super(DEFAULT_MESSAGE, e);
    }

    public QMIncompatibleDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
