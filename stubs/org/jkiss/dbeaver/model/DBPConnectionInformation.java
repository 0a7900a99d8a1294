/* Stand-in for the host application's API (not the real host code): what a connected database reports about itself. */
package org.jkiss.dbeaver.model;

public record DBPConnectionInformation(
    String databaseProductName,
    String databaseProductVersion,
    String driverName,
    String driverVersion
) {
}
