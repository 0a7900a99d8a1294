package com.renritor.ee.qm.app;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Target of the QMDB_CONTROL function that H2 calls inside the QMDB server process.
 */
public final class QMDBControlBridge {

    public static final String ALIAS_NAME = "QMDB_CONTROL";

    private QMDBControlBridge() {
    }

    /**
     * H2 passes the calling session's connection as the first argument.
     */
    public static String control(Connection connection, String command, String payload) throws SQLException {
        QMDBServerMain server = QMDBServerMain.getRunningServer();
        if (server == null) {
            throw new SQLException("QMDB control is only available in the QMDB server process");
        }
        return server.control(connection, command, payload);
    }
}
