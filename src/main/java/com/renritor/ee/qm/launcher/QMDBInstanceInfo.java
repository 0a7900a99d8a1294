package com.renritor.ee.qm.launcher;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;

/**
 * Metadata for a detected running QM server instance.
 */
public record QMDBInstanceInfo(
    long pid,
    int port,
    @NotNull String dbPath,
    @NotNull String state,
    @Nullable String h2AllowedClasses
) {

    /** Instance info without H2 allowed classes. */
    public QMDBInstanceInfo(long pid, int port, @NotNull String dbPath, @NotNull String state) {
        // h2AllowedClasses is null for instances built with this constructor.
        this(pid, port, dbPath, state, null);
    }
}
