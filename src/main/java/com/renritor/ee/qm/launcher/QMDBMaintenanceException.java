/*
 * Checked IOException subtype carrying only a message, used for QMDB maintenance failures.
 */
package com.renritor.ee.qm.launcher;

import java.io.IOException;

public class QMDBMaintenanceException extends IOException {

    public QMDBMaintenanceException(String message) {
        super(message);
    }
}
