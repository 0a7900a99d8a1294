/* Stand-in for the host application's API (not the real host code): a snapshot of one task run. */
package org.jkiss.dbeaver.model.task;

/**
 * Times are epoch milliseconds; an unfinished (RUNNING) run has finish time 0.
 */
public record DBTTaskRunRecord(
    String id,
    String taskId,
    String taskName,
    String taskTypeId,
    String taskTypeName,
    String projectId,
    String projectName,
    long startTime,
    long finishTime,
    Status status,
    boolean hasLog,
    String legacyRunId,
    String resultSummary
) {
    public enum Status {
        RUNNING,
        SUCCESS,
        FAILED,
        CANCELED
    }

    public boolean isFinished() {
        return status != Status.RUNNING;
    }

    /**
     * Milliseconds from start to finish, or -1 while the run is not finished.
     */
    public long getRunDuration() {
        return isFinished() ? finishTime - startTime : -1;
    }
}
