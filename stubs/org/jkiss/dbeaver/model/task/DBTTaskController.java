/* Stand-in for the host application's API (not the real host code): access to the task configuration files of projects. */
package org.jkiss.dbeaver.model.task;

import org.jkiss.dbeaver.DBException;

public interface DBTTaskController {
    /**
     * The text of the project's task configuration file, or null when the file does not exist.
     */
    String loadTaskConfigurationFile(String projectId, String fileName) throws DBException;
}
