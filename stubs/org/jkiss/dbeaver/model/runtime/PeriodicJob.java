/* Stand-in for the host application's API (not the real host code): a background job re-run with a fixed period until canceled. */
package org.jkiss.dbeaver.model.runtime;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPPlatform;

public abstract class PeriodicJob {

    private static final Log log = Log.getLog(PeriodicJob.class);

    protected final DBPPlatform platform;
    private final String name;
    private final Duration period;
    private ScheduledExecutorService executor;
    private volatile boolean canceled;

    protected PeriodicJob(@NotNull String name, @NotNull DBPPlatform platform, @NotNull Duration period) {
        this.name = name;
        this.platform = platform;
        this.period = period;
    }

    /** Runs the job after the delay, then again each period (counted from the end of a run) until cancel(). */
    public synchronized void schedule(@NotNull Duration delay) {
        if (executor != null) {
            executor.shutdown();
        }
        canceled = false;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleWithFixedDelay(this::runOnce, delay.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
    }

    /** Stops further runs; a run in progress sees its monitor canceled and is let finish. */
    public synchronized void cancel() {
        canceled = true;
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    protected abstract void doJob(@NotNull DBRProgressMonitor monitor);

    private void runOnce() {
        if (canceled || platform.isShuttingDown()) {
            return;
        }
        DBRProgressMonitor monitor = new LoggingProgressMonitor(log) {
            @Override
            public boolean isCanceled() {
                return canceled || platform.isShuttingDown();
            }
        };
        try {
            doJob(monitor);
        } catch (Throwable e) {
            // A failed run must not end the schedule.
            log.error("Job '" + name + "' failed", e);
        }
    }
}
