/* Stand-in for the host application's API (not the real host code): SQL syntax differences between databases (ANSI defaults). */
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {

    /** Clause appended after ORDER BY that skips {@code offset} rows and returns at most {@code limit}. */
    default String getOffsetLimitQueryPart(int offset, int limit) {
        return "OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
    }

    /** Expression by which a large text column can be sorted. */
    default String toSortableTextColumn(String columnName) {
        return columnName;
    }

    /** Condition comparing a large text column with one {@code ?} parameter. */
    default String getClobComparingPart(String columnName) {
        return columnName + "=?";
    }

    /** True when java.util.UUID values can be bound as statement parameters. */
    default boolean supportsUuid() {
        return false;
    }
}
