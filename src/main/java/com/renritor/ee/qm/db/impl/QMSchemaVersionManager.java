/*
 * Reads and writes the query manager schema version in the single-row QM_INFO table, and reports
 * the latest version from the schema creation config. It also widens some AI message and metrics
 * columns to LONGTEXT on MySQL and MariaDB.
 */
package com.renritor.ee.qm.db.impl;

import com.renritor.ee.qm.db.QMDBConstants;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.impl.jdbc.JDBCUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.schema.SQLSchemaVersionManager;
import org.jkiss.utils.CommonUtils;

/**
 * Schema version manager.
 */
public class QMSchemaVersionManager implements SQLSchemaVersionManager {

    @Override
    public int getCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName) {
        // Any SQL failure, such as a missing QM_INFO table, is treated as no schema and reported
        // as -1.
        try {
            Object version = JDBCUtils.executeQuery(connection, "SELECT VERSION FROM {table_prefix}QM_INFO");
            return CommonUtils.toInt(version);
        } catch (SQLException e) {
            // No schema
            return -1;
        }
    }

    @Override
    public int getLatestSchemaVersion() {
        return QMDBConstants.SCHEMA_CREATE_CONFIG.getSchemaVersionActual();
    }

    @Override
    public void updateCurrentSchemaVersion(DBRProgressMonitor monitor, Connection connection, String schemaName, int version) throws SQLException {
        // Updates the existing row first and inserts one only when the update touched no rows, so
        // the table keeps a single version row.
        int updateCount = JDBCUtils.executeUpdate(connection, "UPDATE {table_prefix}QM_INFO SET VERSION=?,UPDATE_TIME=CURRENT_TIMESTAMP", version);
        if (updateCount <= 0) {
            JDBCUtils.executeSQL(connection, "INSERT INTO {table_prefix}QM_INFO (VERSION,UPDATE_TIME) VALUES(?,CURRENT_TIMESTAMP)", version);
        }
    }

    /**
     * Applies only when the driver reports MySQL or MariaDB, compared case-insensitively; on any
     * other database nothing is changed.
     */
    public static void initializeImageStorage(DBRProgressMonitor monitor, Connection connection) throws SQLException {
        String dbProductName = connection.getMetaData().getDatabaseProductName();
        if ("MySQL".equalsIgnoreCase(dbProductName) || "MariaDB".equalsIgnoreCase(dbProductName)) {
            JDBCUtils.executeSQL(connection, "ALTER TABLE {table_prefix}QM_AI_CONVERSATION_MESSAGE MODIFY COLUMN IMAGES LONGTEXT");
            JDBCUtils.executeSQL(connection, "ALTER TABLE {table_prefix}QM_AI_CONVERSATION_MESSAGE MODIFY COLUMN FUNCTION_CALL LONGTEXT");
            JDBCUtils.executeSQL(connection, "ALTER TABLE {table_prefix}QM_AI_METRICS MODIFY COLUMN RESPONSE_METADATA LONGTEXT");
        }
    }
}
