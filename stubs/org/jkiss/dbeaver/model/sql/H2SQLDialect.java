/* Stand-in for the host application's API (not the real host code): SQL dialect of H2 (1.4 and 2.x). */
package org.jkiss.dbeaver.model.sql;

public class H2SQLDialect implements SQLDialect {

    @Override
    public String getOffsetLimitQueryPart(int offset, int limit) {
        return "LIMIT " + limit + " OFFSET " + offset;
    }

    @Override
    public boolean supportsUuid() {
        return true;
    }
}
