/* Stand-in for the host application's API (not the real host code): the SQL dialect of a generic JDBC database (ANSI syntax). */
package org.jkiss.dbeaver.ext.generic.model;

import org.jkiss.dbeaver.model.sql.SQLDialect;

public class GenericSQLDialect implements SQLDialect {

    public GenericSQLDialect() {
    }
}
