/* Stand-in for the host application's API (not the real host code): how an internal schema is created, updated and versioned. */
package org.jkiss.dbeaver.model.sql.schema;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class SQLSchemaConfig {

    /** Runs after the schema was created or updated, on every initialization. */
    @FunctionalInterface
    public interface SchemaInitializer {
        void initializeSchema(DBRProgressMonitor monitor, Connection connection) throws DBException, SQLException;
    }

    private final String schemaId;
    private final String createScriptPath;
    private final String updateScriptPrefix;
    private final int schemaVersionActual;
    private final int schemaVersionObsolete;
    private final SQLSchemaVersionManager versionManager;
    private final ClassLoader classLoader;
    private final SchemaInitializer initializer;

    /**
     * Scripts are class-path resources of {@code classLoader}: {@code createScriptPath + ".sql"} creates the schema,
     * {@code updateScriptPrefix + N + ".sql"} (when present) brings version N-1 to N.
     */
    public SQLSchemaConfig(
        String schemaId,
        String createScriptPath,
        String updateScriptPrefix,
        int schemaVersionActual,
        int schemaVersionObsolete,
        SQLSchemaVersionManager versionManager,
        ClassLoader classLoader,
        SchemaInitializer initializer
    ) {
        this.schemaId = schemaId;
        this.createScriptPath = createScriptPath;
        this.updateScriptPrefix = updateScriptPrefix;
        this.schemaVersionActual = schemaVersionActual;
        this.schemaVersionObsolete = schemaVersionObsolete;
        this.versionManager = versionManager;
        this.classLoader = classLoader;
        this.initializer = initializer;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getCreateScriptPath() {
        return createScriptPath;
    }

    public String getUpdateScriptPrefix() {
        return updateScriptPrefix;
    }

    public int getSchemaVersionActual() {
        return schemaVersionActual;
    }

    /** Stored versions below this one cannot be updated. */
    public int getSchemaVersionObsolete() {
        return schemaVersionObsolete;
    }

    public SQLSchemaVersionManager getVersionManager() {
        return versionManager;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public SchemaInitializer getInitializer() {
        return initializer;
    }
}
