/* Stand-in for the host application's API (not the real host code): an application whose modes are plain settable flags. */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPApplication;

/**
 * Holds four mode flags, all false except primaryInstance; three have setters, but isMultiuser has
 * none and so always returns false.
 */
public class StandInApplication implements DBPApplication {

    private volatile boolean primaryInstance = true;
    private volatile boolean exclusiveMode;
    private volatile boolean multiuser;
    private volatile boolean distributed;

    @Override
    public boolean isPrimaryInstance() {
        return primaryInstance;
    }

    public void setPrimaryInstance(boolean primaryInstance) {
        this.primaryInstance = primaryInstance;
    }

    @Override
    public boolean isExclusiveMode() {
        return exclusiveMode;
    }

    public void setExclusiveMode(boolean exclusiveMode) {
        this.exclusiveMode = exclusiveMode;
    }

    @Override
    public boolean isMultiuser() {
        return multiuser;
    }

    @Override
    public boolean isDistributed() {
        return distributed;
    }

    public void setDistributed(boolean distributed) {
        this.distributed = distributed;
    }
}
