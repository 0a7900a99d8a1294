/* Stand-in for the host application's API (not the real host code): a JDBC driver known to the stand-in registry. */
package org.jkiss.dbeaver.registry;

import java.nio.file.Path;
import java.util.List;

import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.connection.DBPDriverLoader;
import org.jkiss.dbeaver.model.sql.SQLDialectMetadata;

/**
 * Holds a driver's fixed metadata and jar names, and gives each descriptor its own DriverLoader.
 * getLibraryFiles resolves the jars against qmdb.drivers.dir on every call, so the property may
 * still change after construction. createOriginalCopy builds a new descriptor with the same
 * values, and therefore a fresh loader.
 */
public final class DriverDescriptor implements DBPDriver {

    static final String DRIVERS_DIR_PROPERTY = "qmdb.drivers.dir";
    static final String DEFAULT_DRIVERS_DIR = "target/qmdb-drivers";

    private final String id;
    private final String fullName;
    private final String driverClassName;
    private final boolean embedded;
    private final SQLDialectMetadata scriptDialect;
    private final List<String> jarNames;
    private final DriverLoader loader;

    private DriverDescriptor(String id, String fullName, String driverClassName, boolean embedded,
                             SQLDialectMetadata scriptDialect, List<String> jarNames) {
        this.id = id;
        this.fullName = fullName;
        this.driverClassName = driverClassName;
        this.embedded = embedded;
        this.scriptDialect = scriptDialect;
        this.jarNames = jarNames;
        this.loader = new DriverLoader(this);
    }

    /** A driver whose classes come from the named jars of the drivers folder (none: from the class path). */
    static DriverDescriptor withJars(String id, String fullName, String driverClassName, boolean embedded,
                                     SQLDialectMetadata scriptDialect, String... jarNames) {
        return new DriverDescriptor(id, fullName, driverClassName, embedded, scriptDialect, List.of(jarNames));
    }

    /** Absolute paths of the driver's jars, in the folder that {@code qmdb.drivers.dir} names now. */
    List<Path> getLibraryFiles() {
        Path dir = Path.of(System.getProperty(DRIVERS_DIR_PROPERTY, DEFAULT_DRIVERS_DIR)).toAbsolutePath().normalize();
        return jarNames.stream().map(dir::resolve).toList();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getDriverClassName() {
        return driverClassName;
    }

    @Override
    public boolean isEmbedded() {
        return embedded;
    }

    @Override
    public SQLDialectMetadata getScriptDialect() {
        return scriptDialect;
    }

    @Override
    public DBPDriverLoader getDefaultDriverLoader() {
        return loader;
    }

    @Override
    public DBPDriver createOriginalCopy() {
        return new DriverDescriptor(id, fullName, driverClassName, embedded, scriptDialect, jarNames);
    }

    @Override
    public String toString() {
        return fullName + " (" + id + ")";
    }
}
