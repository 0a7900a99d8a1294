/* Stand-in for the host application's API (not the real host code): a configured data source (only passed through here). */
package org.jkiss.dbeaver.model;

public interface DBPDataSourceContainer {
}
