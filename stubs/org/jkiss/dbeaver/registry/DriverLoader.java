/* Stand-in for the host application's API (not the real host code): loads a driver from its own jars in its own class loader. */
package org.jkiss.dbeaver.registry;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.connection.DBPDriverLoader;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A driver with jars is loaded by a class loader over those jars whose parent is the platform class loader, so
 * classes of the application class path (another H2) do not leak in. One class loader serves every copy of a
 * driver with the same jars; each loader (one per driver copy) creates its own driver instance.
 */
final class DriverLoader implements DBPDriverLoader {

    private static final Map<List<Path>, ClassLoader> CLASS_LOADERS = new ConcurrentHashMap<>();

    private final DriverDescriptor driver;
    private Driver driverInstance;

    DriverLoader(DriverDescriptor driver) {
        this.driver = driver;
    }

    @Override
    public boolean needsExternalDependencies() {
        return driver.getLibraryFiles().stream().anyMatch(file -> !Files.isRegularFile(file));
    }

    @Override
    public List<Path> validateFilesPresence(DBRProgressMonitor monitor) throws DBException {
        List<Path> files = driver.getLibraryFiles();
        List<Path> missing = new ArrayList<>();
        for (Path file : files) {
            if (!Files.isRegularFile(file)) {
                missing.add(file);
            }
        }
        if (!missing.isEmpty()) {
            throw new DBException("Library files of driver '" + driver.getId() + "' not found: " + missing);
        }
        return files;
    }

    @Override
    public synchronized Driver getDriverInstance(DBRProgressMonitor monitor) throws DBException {
        if (driverInstance == null) {
            try {
                Class<?> driverClass = Class.forName(driver.getDriverClassName(), true, getClassLoader(monitor));
                driverInstance = (Driver) driverClass.getConstructor().newInstance();
            } catch (DBException e) {
                throw e;
            } catch (Throwable e) {
                throw new DBException("Can't load driver '" + driver.getId() + "' (" + driver.getDriverClassName() + ")", e);
            }
        }
        return driverInstance;
    }

    private ClassLoader getClassLoader(DBRProgressMonitor monitor) throws DBException {
        List<Path> files = validateFilesPresence(monitor);
        if (files.isEmpty()) {
            // No jars of its own: the driver is on the class path
            return DriverLoader.class.getClassLoader();
        }
        return CLASS_LOADERS.computeIfAbsent(files, DriverLoader::createClassLoader);
    }

    private static ClassLoader createClassLoader(List<Path> files) {
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                urls[i] = files.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Bad driver library path " + files.get(i), e);
            }
        }
        return new URLClassLoader("qmdb-driver", urls, ClassLoader.getPlatformClassLoader());
    }
}
