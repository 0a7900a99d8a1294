/*
 * Holds the query manager database constants: the schema configuration used to create and update
 * its tables, and the preference and property keys read by the store and its cleanup jobs.
 */
package com.renritor.ee.qm.db;

import com.renritor.ee.qm.db.impl.QMSchemaVersionManager;

import org.jkiss.dbeaver.model.sql.schema.SQLSchemaConfig;

public class QMDBConstants {

    public static final int QM_SCHEMA_VERSION = 40;

    public static final int QM_SCHEMA_OBSOLETE = 3;
    public static final String SCHEMA_ID = "QMDB";

    /**
     * Bundles the schema ID, two DDL resource paths, both version numbers, a
     * QMSchemaVersionManager, this class's loader for finding the scripts, and
     * initializeImageStorage as a callback.
     */
    public static final SQLSchemaConfig SCHEMA_CREATE_CONFIG = new SQLSchemaConfig(
        SCHEMA_ID,
        "ddl/qm_schema",
        "ddl/qm_schema_update_",
        QM_SCHEMA_VERSION,
        QM_SCHEMA_OBSOLETE,
        new QMSchemaVersionManager(),
        QMDBConstants.class.getClassLoader(),
        QMSchemaVersionManager::initializeImageStorage
    );

    public static final String PREF_USE_EMBEDDED_DATABASE = "qmdb.database.embedded";

    public static final String PREF_SERVER_CONNECTION = "qmdb.database.server.conection";
    public static final String PREF_DATABASE_SCHEMA = "qmdb.database.schema";

    public static final String PROP_STORY_HISTORY_DAYS = "qmdb.maxStoreHistoryDays";
    public static final String PROP_CLEANUP_ENABLED = "qmdb.autoCleanup";
    public static final String PROP_TASK_HISTORY_DISABLED = "qmdb.taskHistory.disabled";

    public static final String PROP_AI_CONVERSATION_TTL_DAYS = "qmdb.ai.conversation.ttl";
    public static final int DEFAULT_AI_CONVERSATION_TTL_DAYS = 7;

    public static final String JDBC_H2_PREFIX = "jdbc:h2:";
}
