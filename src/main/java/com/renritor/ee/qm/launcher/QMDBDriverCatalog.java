package com.renritor.ee.qm.launcher;

import java.util.List;

import org.jkiss.code.NotNull;

/**
 * Hard-coded registry of supported H2 driver IDs in compatibility order
 * (oldest to newest).
 */
public final class QMDBDriverCatalog {

    /**
     * Order matters: driverIdsUpTo slices by index, so a newer driver must be appended at the end.
     */
    private static final List<String> DRIVER_IDS = List.of(
        "h2_embedded", // old h2 embedded driver
        "h2_embedded_v2", // intermediate h2 embedded driver
        "h2_embedded_v3" // current h2 embedded driver
    );

    private QMDBDriverCatalog() {
    }

    /**
     * All supported driver IDs in compatibility order (oldest to newest).
     */
    @NotNull
    public static List<String> allDriverIds() {
        return DRIVER_IDS;
    }

    /**
     * Prefix of driver IDs up to and including {@code driverId}.
     *
     * @throws IllegalArgumentException if the ID is unknown
     */
    @NotNull
    public static List<String> driverIdsUpTo(@NotNull String driverId) {
        int pos = DRIVER_IDS.indexOf(driverId);
        if (pos < 0) {
            throw new IllegalArgumentException("Unknown QMDB driver: " + driverId);
        }
        // Inclusive prefix. For example, h2_embedded_v2 gives [h2_embedded, h2_embedded_v2]. The
        // sublist of List.of is also immutable.
        return DRIVER_IDS.subList(0, pos + 1);
    }

}
