/*
 * Turns a list of driver IDs into driver descriptors (ID, class name, absolute library paths) by
 * looking each one up in the data source provider registry and checking that its library files are
 * present. The descriptors are either wrapped in a QMDBDriverManifest in memory or written as
 * indexed properties to a manifest file in a given directory. An unknown ID fails with DBException
 * and a driver with no resolved libraries fails with IOException.
 */
package com.renritor.ee.qm.launcher;

import com.renritor.ee.qm.app.QMDBDriverManifest;
import com.renritor.ee.qm.app.QMDBServerProtocol;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDataSourceProviderRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.DataSourceProviderRegistry;

/**
 * Builds {@link QMDBDriverManifest} from resolved {@link DBPDriver}
 * instances or writes it to {@code qmdb-drivers.properties}.
 */
public final class QMDBDriverManifests {

    private QMDBDriverManifests() {
    }

    /**
     * Resolve driver descriptors for {@code driverIds}.
     */
    @NotNull
    public static QMDBDriverManifest build(
        @NotNull List<String> driverIds
    ) throws DBException, IOException {
        // All drivers are resolved before the manifest is built, so a single missing driver fails
        // the whole call.
        return QMDBDriverManifest.of(resolveDrivers(driverIds));
    }

    /**
     * Resolve descriptors and write the driver manifest file.
     */
    @NotNull
    public static Path write(
        @NotNull Path metaDir,
        @NotNull List<String> driverIds
    ) throws DBException, IOException {
        List<QMDBDriverManifest.DriverDescriptor> drivers = resolveDrivers(driverIds);
        Properties manifest = new Properties();
        // Keys are built from the list position, so entry 0 is the first driver ID passed in; a
        // reader must use the same QMDBServerProtocol key helpers to read them back.
        for (int i = 0; i < drivers.size(); i++) {
            QMDBDriverManifest.DriverDescriptor driver = drivers.get(i);
            manifest.setProperty(QMDBServerProtocol.driverIdProperty(i), driver.id());
            manifest.setProperty(QMDBServerProtocol.driverClassProperty(i), driver.driverClass());
            manifest.setProperty(
                QMDBServerProtocol.driverJarsProperty(i),
                String.join(File.pathSeparator, driver.jars()));
        }
        Path manifestFile = metaDir.resolve(QMDBServerProtocol.DRIVER_MANIFEST_FILE);
        // TRUNCATE_EXISTING drops an older, longer manifest, so no stale indexed entries from a
        // previous run remain.
        try (OutputStream outputStream = Files.newOutputStream(
            manifestFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE)
        ) {
            manifest.store(outputStream, null);
        }
        return manifestFile;
    }

    @NotNull
    private static List<QMDBDriverManifest.DriverDescriptor> resolveDrivers(
        @NotNull List<String> driverIds) throws DBException, IOException {
        DBPDataSourceProviderRegistry registry = DataSourceProviderRegistry.getInstance();
        List<QMDBDriverManifest.DriverDescriptor> result = new ArrayList<>(driverIds.size());
        for (String driverId : driverIds) {
            DBPDriver driver = resolveDriver(registry, driverId);
            // Paths are made absolute and normalized so the manifest does not depend on the
            // working directory of the process that reads it.
            List<String> jars = resolveDriverLibraries(driver).stream()
                .map(Path::toAbsolutePath)
                .map(Path::normalize)
                .map(Path::toString)
                .toList();
            result.add(new QMDBDriverManifest.DriverDescriptor(
                driver.getId(),
                driver.getDriverClassName(),
                jars));
        }
        return result;
    }

    @NotNull
    private static DBPDriver resolveDriver(
        @NotNull DBPDataSourceProviderRegistry registry,
        @NotNull String driverId) throws DBException {
        DBPDriver foundDrv = registry.findDriver(driverId);
        if (foundDrv == null) {
            throw new DBException("H2 driver '" + driverId + "' not found");
        }
        return foundDrv;
    }

    @NotNull
    private static List<Path> resolveDriverLibraries(@NotNull DBPDriver driver)
        throws DBException, IOException {
        List<Path> libraries = driver.getDefaultDriverLoader()
            .validateFilesPresence(new VoidProgressMonitor());
        // An empty list is rejected because the manifest would otherwise name a driver with no JAR
        // files to load.
        if (libraries.isEmpty()) {
            throw new IOException(
                "No H2 server JAR files resolved from driver '" + driver.getId() + "'");
        }
        return libraries;
    }

}
