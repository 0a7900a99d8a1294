/* Stand-in for the host application's API (not the real host code): task helpers (run log file names). */
package org.jkiss.dbeaver.registry.task;

public final class TaskUtils {
    private TaskUtils() {
    }

    /**
     * The log file of a task run, kept beside the task's run statistics: "<runId>.log".
     */
    public static String buildRunLogFileName(String runId) {
        return runId + ".log";
    }
}
