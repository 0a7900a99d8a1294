/* Stand-in for the host application's API (not the real host code): access to the current platform and its UI. */
package org.jkiss.dbeaver.runtime;

import org.jkiss.dbeaver.model.app.DBPPlatform;

public final class DBWorkbench {

    private static final DBPPlatformUI PLATFORM_UI = new DBPPlatformUI();
    private static DBPPlatform platform;

    private DBWorkbench() {
    }

    /** The platform set by the host, else a default StandInPlatform built on first use. */
    public static synchronized DBPPlatform getPlatform() {
        if (platform == null) {
            platform = StandInPlatform.createDefault();
        }
        return platform;
    }

    public static synchronized void setPlatform(DBPPlatform newPlatform) {
        platform = newPlatform;
    }

    public static boolean isDistributed() {
        return getPlatform().getApplication().isDistributed();
    }

    public static DBPPlatformUI getPlatformUI() {
        return PLATFORM_UI;
    }
}
