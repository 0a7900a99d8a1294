package com.renritor.ee.qm;

/**
 * Occurs when the QM schema was upgraded by a newer product version.
 */
public class QMNewerSchemaException extends QMIncompatibleDatabaseException {

    public static final String NEWER_SCHEMA_MESSAGE =
        "QMDB schema is newer than supported by this client";

    public QMNewerSchemaException() {
        super(NEWER_SCHEMA_MESSAGE);
    }
}
