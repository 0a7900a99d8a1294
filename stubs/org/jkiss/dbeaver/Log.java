/* Stand-in for the host application's API (not the real host code): a logger writing to System.err; debug and trace only when -Dqm.log.debug=true. */
package org.jkiss.dbeaver;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class Log {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }

    public void trace(Object message) {
        trace(message, null);
    }

    public void trace(Object message, Throwable error) {
        if (isDebugEnabled()) {
            write("TRACE", message, error);
        }
    }

    public void debug(Object message) {
        debug(message, null);
    }

    public void debug(Object message, Throwable error) {
        if (isDebugEnabled()) {
            write("DEBUG", message, error);
        }
    }

    public void info(Object message) {
        write("INFO", message, null);
    }

    public void info(Object message, Throwable error) {
        write("INFO", message, error);
    }

    public void warn(Object message) {
        write("WARN", message, null);
    }

    public void warn(Object message, Throwable error) {
        write("WARN", message, error);
    }

    public void error(Object message) {
        write("ERROR", message, null);
    }

    public void error(Object message, Throwable error) {
        write("ERROR", message, error);
    }

    private static boolean isDebugEnabled() {
        return Boolean.getBoolean("qm.log.debug");
    }

    private void write(String level, Object message, Throwable error) {
        // A Throwable passed as the message is printed with its stack trace.
        if (error == null && message instanceof Throwable throwable) {
            error = throwable;
        }
        PrintStream out = System.err;
        synchronized (out) {
            out.println(LocalDateTime.now().format(TIME_FORMAT) + " " + level + " [" + name + "] " + message);
            if (error != null) {
                error.printStackTrace(out);
            }
        }
    }
}
