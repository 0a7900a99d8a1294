/*
 * IOException signalling that the QMDB database is newer than this client supports, always with
 * the fixed default message.
 */
package com.renritor.ee.qm.launcher;

import java.io.IOException;

public class QMDBNewerDatabaseException extends IOException {
    public static final String DEFAULT_MESSAGE = "QMDB database is newer than supported by this client";

    public QMDBNewerDatabaseException() {
        super(DEFAULT_MESSAGE);
    }
}
