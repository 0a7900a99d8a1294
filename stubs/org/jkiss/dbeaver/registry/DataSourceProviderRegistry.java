/* Stand-in for the host application's API (not the real host code): the drivers the stand-in host knows (the H2 versions of QMDB and MariaDB). */
package org.jkiss.dbeaver.registry;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.connection.DBPDataSourceProviderRegistry;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.sql.H2SQLDialect;
import org.jkiss.dbeaver.model.sql.MariaDBSQLDialect;

/**
 * H2 drivers load their jar {@code h2-<version>.jar} from the folder named by the system property
 * {@code qmdb.drivers.dir} (default {@code target/qmdb-drivers}); MariaDB's driver comes from the class path.
 */
public final class DataSourceProviderRegistry implements DBPDataSourceProviderRegistry {

    private static final String H2_DRIVER_CLASS = "org.h2.Driver";

    private static final DataSourceProviderRegistry INSTANCE = new DataSourceProviderRegistry(List.of(
        DriverDescriptor.withJars("h2_embedded", "H2 Embedded 1.4.200", H2_DRIVER_CLASS, true, H2SQLDialect::new, "h2-1.4.200.jar"),
        DriverDescriptor.withJars("h2_embedded_v2", "H2 Embedded 2.1.214", H2_DRIVER_CLASS, true, H2SQLDialect::new, "h2-2.1.214.jar"),
        DriverDescriptor.withJars("h2_embedded_v3", "H2 Embedded 2.3.232", H2_DRIVER_CLASS, true, H2SQLDialect::new, "h2-2.3.232.jar"),
        DriverDescriptor.withJars("mariadb", "MariaDB", "org.mariadb.jdbc.Driver", false, MariaDBSQLDialect::new)
    ));

    private final Map<String, DriverDescriptor> drivers;

    private DataSourceProviderRegistry(List<DriverDescriptor> drivers) {
        this.drivers = drivers.stream().collect(Collectors.toUnmodifiableMap(DriverDescriptor::getId, Function.identity()));
    }

    public static DataSourceProviderRegistry getInstance() {
        return INSTANCE;
    }

    @Override
    public DBPDriver findDriver(String driverId) {
        return driverId == null ? null : drivers.get(driverId);
    }
}
