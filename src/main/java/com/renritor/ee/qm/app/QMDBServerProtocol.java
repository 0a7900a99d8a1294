package com.renritor.ee.qm.app;

/**
 * Names shared by the QMDB client and the QMDB server process.
 */
public final class QMDBServerProtocol {

    public static final String DRIVER_MANIFEST_FILE = "qmdb-drivers.properties";

    private QMDBServerProtocol() {
    }

    public static String driverIdProperty(int index) {
        return "driver." + index + ".id";
    }

    public static String driverClassProperty(int index) {
        return "driver." + index + ".class";
    }

    public static String driverJarsProperty(int index) {
        return "driver." + index + ".jars";
    }
}
