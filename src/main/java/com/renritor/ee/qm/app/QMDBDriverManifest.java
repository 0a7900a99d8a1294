/*
 * Holds the H2 drivers as a list, oldest first, so a driver's 1-based position is the database
 * version it opens. read loads the list from a properties file with numbered entries, each giving
 * an id, a driver class and jar paths joined with the platform path separator.
 */
package com.renritor.ee.qm.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * H2 drivers known to the QMDB server, oldest first.
 */
public record QMDBDriverManifest(List<DriverDescriptor> drivers) {

    public record DriverDescriptor(String id, String driverClass, List<String> jars) {
    }

    public static QMDBDriverManifest of(List<DriverDescriptor> drivers) {
        // List.copyOf makes the stored list unmodifiable and rejects null entries.
        return new QMDBDriverManifest(List.copyOf(drivers));
    }

    /**
     * Reads the manifest that QMDBDriverManifests.write stores.
     */
    public static QMDBDriverManifest read(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        List<DriverDescriptor> drivers = new ArrayList<>();
        // Indices are read from 0 upward until the first one without an id, so a gap ends the
        // list: with ids at 0, 1 and 3, only two drivers are read.
        for (int i = 0; properties.getProperty(QMDBServerProtocol.driverIdProperty(i)) != null; i++) {
            drivers.add(new DriverDescriptor(
                properties.getProperty(QMDBServerProtocol.driverIdProperty(i)),
                properties.getProperty(QMDBServerProtocol.driverClassProperty(i)),
                Arrays.asList(properties.getProperty(QMDBServerProtocol.driverJarsProperty(i), "").split(File.pathSeparator))));
        }
        // An empty manifest is rejected here, because every caller needs at least one driver to be
        // the newest.
        if (drivers.isEmpty()) {
            throw new IOException("No drivers in QMDB driver manifest " + file);
        }
        return of(drivers);
    }
}
