/* Stand-in for the host application's API (not the real host code): SQL dialect of MariaDB and MySQL. */
package org.jkiss.dbeaver.model.sql;

public class MariaDBSQLDialect implements SQLDialect {

    @Override
    public String getOffsetLimitQueryPart(int offset, int limit) {
        return "LIMIT " + limit + " OFFSET " + offset;
    }
}
