/* Stand-in for the host application's API (not the real host code): loads a driver's libraries and instance. */
package org.jkiss.dbeaver.model.connection;

import java.nio.file.Path;
import java.sql.Driver;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBPDriverLoader {

    /** True when the driver needs library files that are not present. */
    boolean needsExternalDependencies();

    /** The driver's library files; DBException when one is missing. */
    List<Path> validateFilesPresence(DBRProgressMonitor monitor) throws DBException;

    Driver getDriverInstance(DBRProgressMonitor monitor) throws DBException;
}
