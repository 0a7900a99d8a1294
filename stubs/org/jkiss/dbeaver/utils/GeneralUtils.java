/* Stand-in for the host application's API (not the real host code): product and Java runtime information. */
package org.jkiss.dbeaver.utils;

import java.nio.file.Path;

import org.osgi.framework.Version;

public final class GeneralUtils {

    private GeneralUtils() {
    }

    /** The java launcher of the running JVM (java.home). */
    public static String findJavaExecutable() {
        String launcher = RuntimeUtils.isWindows() ? "java.exe" : "java";
        return Path.of(System.getProperty("java.home"), "bin", launcher).toString();
    }

    /** The host product's name, as set by -Dqm.product.name. */
    public static String getProductName() {
        return System.getProperty("qm.product.name", "QM stand-in host");
    }

    /** The host product's version, as set by -Dqm.product.version (an OSGi version). */
    public static Version getProductVersion() {
        return Version.parseVersion(System.getProperty("qm.product.version", "0.0.0"));
    }
}
