/* Stand-in for the host application's API (not the real host code): a progress monitor that writes the task steps to a log. */
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.Log;

public class LoggingProgressMonitor implements DBRProgressMonitor {

    private final Log log;
    private String taskName;
    private int totalWork;
    private int doneWork;

    public LoggingProgressMonitor() {
        this(Log.getLog(LoggingProgressMonitor.class));
    }

    public LoggingProgressMonitor(Log log) {
        this.log = log;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        this.taskName = name;
        this.totalWork = totalWork;
        this.doneWork = 0;
        log.debug("Task: " + name);
    }

    @Override
    public void subTask(String name) {
        log.debug("\t" + name);
    }

    @Override
    public void worked(int work) {
        doneWork += work;
        if (totalWork > 0) {
            log.debug("\t" + taskName + ": " + Math.min(doneWork, totalWork) + "/" + totalWork);
        }
    }

    @Override
    public void done() {
        log.debug("Task done: " + taskName);
    }

    @Override
    public boolean isCanceled() {
        return false;
    }
}
