/* Stand-in for the host application's API (not the real host code): user notifications, logged and kept for reading back. */
package org.jkiss.dbeaver.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.jkiss.dbeaver.Log;

public class DBPPlatformUI {

    private static final Log log = Log.getLog(DBPPlatformUI.class);
    private static final int MAX_WARNINGS = 100;

    private final Deque<String> warnings = new ArrayDeque<>();

    public void showWarningNotification(String title, String message) {
        String warning = title + ": " + message;
        log.warn(warning);
        synchronized (warnings) {
            if (warnings.size() == MAX_WARNINGS) {
                warnings.removeFirst();
            }
            warnings.addLast(warning);
        }
    }

    /** The last warnings shown ("title: message"), oldest first. */
    public List<String> getWarnings() {
        synchronized (warnings) {
            return List.copyOf(warnings);
        }
    }
}
