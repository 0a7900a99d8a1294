/* Stand-in for the host application's API (not the real host code): a JDBC driver description. */
package org.jkiss.dbeaver.model.connection;

import org.jkiss.dbeaver.model.sql.SQLDialectMetadata;

public interface DBPDriver {

    String getId();

    String getFullName();

    String getDriverClassName();

    boolean isEmbedded();

    SQLDialectMetadata getScriptDialect();

    DBPDriverLoader getDefaultDriverLoader();

    /** A copy with the same settings that loads and holds its own driver instance. */
    DBPDriver createOriginalCopy();
}
