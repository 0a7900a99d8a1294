/* Stand-in for the host application's API (not the real host code): creates the SQL dialect of a driver. */
package org.jkiss.dbeaver.model.sql;

@FunctionalInterface
public interface SQLDialectMetadata {

    SQLDialect createInstance();
}
