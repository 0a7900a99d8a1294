/* Stand-in for the host application's API (not the real host code): the host platform and its services. */
package org.jkiss.dbeaver.model.app;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.task.DBTTaskController;

public interface DBPPlatform {

    DBPApplication getApplication();

    DBPWorkspace getWorkspace();

    DBPPreferenceStore getPreferenceStore();

    boolean isShuttingDown();

    DBTTaskController getTaskController();
}
