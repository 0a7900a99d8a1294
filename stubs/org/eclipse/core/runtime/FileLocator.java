/* Stand-in for the host application's API (not the real host code): finds the files of bundles; there are none outside the host. */
package org.eclipse.core.runtime;

import java.io.File;
import java.util.Optional;

import org.osgi.framework.Bundle;

public final class FileLocator {

    private FileLocator() {
    }

    /** Outside the host no bundle has an installed file or folder. */
    public static Optional<File> getBundleFileLocation(Bundle bundle) {
        return Optional.empty();
    }
}
