/* Stand-in for the host application's API (not the real host code): the workspace folder, its metadata folder and projects. */
package org.jkiss.dbeaver.model.app;

import java.nio.file.Path;
import java.util.List;

public interface DBPWorkspace {

    Path getAbsolutePath();

    Path getMetadataFolder();

    List<? extends DBPProject> getProjects();
}
