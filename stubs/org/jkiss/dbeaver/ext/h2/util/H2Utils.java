/* Stand-in for the host application's API (not the real host code): H2 helpers. */
package org.jkiss.dbeaver.ext.h2.util;

import java.util.Arrays;
import java.util.List;

public final class H2Utils {

    private H2Utils() {
    }

    /** The entries of this JVM's {@code h2.allowedClasses} system property (empty when it is not set). */
    public static List<String> getSystemAllowedClasses() {
        String value = System.getProperty("h2.allowedClasses");
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
