/* Stand-in for the host application's API (not the real host code): a project of the workspace. */
package org.jkiss.dbeaver.model.app;

public interface DBPProject {

    String getId();

    String getName();
}
