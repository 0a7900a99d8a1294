/* Stand-in for the host application's API (not the real host code): storage of task run history. */
package org.jkiss.dbeaver.model.task;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBTTaskRunStorage {
    /**
     * Null members do not restrict the result; times are epoch milliseconds, both bounds included.
     */
    record Filter(
        String projectId,
        String taskId,
        String typeId,
        DBTTaskRunRecord.Status status,
        Long fromTime,
        Long toTime,
        String text,
        Order order,
        boolean descending
    ) {
        public enum Order {
            NAME,
            TYPE,
            PROJECT,
            STATUS,
            START_TIME,
            FINISH_TIME,
            DURATION
        }
    }

    record TaskType(String id, String name) {
    }

    boolean isRecordingEnabled();

    void saveRun(DBTTaskRunRecord run) throws DBException;

    List<DBTTaskRunRecord> findRuns(DBRProgressMonitor monitor, Filter filter, int offset, int limit) throws DBException;

    List<DBTTaskRunRecord> findRunWindow(DBRProgressMonitor monitor, Filter filter, int limit) throws DBException;

    List<TaskType> findTaskTypes(DBRProgressMonitor monitor) throws DBException;

    void deleteRuns(String projectId, String taskId, String runId) throws DBException;
}
