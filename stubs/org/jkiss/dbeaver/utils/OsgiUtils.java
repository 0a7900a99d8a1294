/* Stand-in for the host application's API (not the real host code): the class path entries a child JVM needs. */
package org.jkiss.dbeaver.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class OsgiUtils {

    private OsgiUtils() {
    }

    /**
     * Outside OSGi the bundles are the running class path: the location of the given class first,
     * then (with dependencies) every entry of java.class.path.
     */
    public static List<Path> collectBundlePaths(Class<?> bundleClass, boolean withDependencies) {
        Set<Path> paths = new LinkedHashSet<>();
        CodeSource codeSource = bundleClass.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation() != null) {
            try {
                paths.add(Path.of(codeSource.getLocation().toURI()));
            } catch (URISyntaxException | IllegalArgumentException ignored) {
                // not a file location
            }
        }
        if (withDependencies) {
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isBlank()) {
                    paths.add(Path.of(entry));
                }
            }
        }
        return new ArrayList<>(paths);
    }
}
