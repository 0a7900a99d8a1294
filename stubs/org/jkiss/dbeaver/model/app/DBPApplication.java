/* Stand-in for the host application's API (not the real host code): the running application's modes. */
package org.jkiss.dbeaver.model.app;

public interface DBPApplication {

    boolean isPrimaryInstance();

    boolean isExclusiveMode();

    boolean isMultiuser();

    boolean isDistributed();
}
