/* Stand-in for the host application's API (not the real host code): the platform's instance and install locations; no bundles. */
package org.eclipse.core.runtime;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;

import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.dbeaver.runtime.StandInPlatform;
import org.osgi.framework.Bundle;

public final class Platform {

    private Platform() {
    }

    /** A location given by its folder's file: URL (ending with '/'). */
    public static final class Location {

        private final URL url;

        private Location(Path folder) {
            String uri = folder.toAbsolutePath().normalize().toUri().toString();
            try {
                this.url = URI.create(uri.endsWith("/") ? uri : uri + "/").toURL();
            } catch (MalformedURLException e) {
                throw new IllegalStateException("Invalid location " + folder, e);
            }
        }

        public URL getURL() {
            return url;
        }
    }

    /** The workspace folder of the current platform. */
    public static Location getInstanceLocation() {
        return new Location(DBWorkbench.getPlatform().getWorkspace().getAbsolutePath());
    }

    /** The install folder of the current platform (-Dqm.install, default the working folder, for other platforms). */
    public static Location getInstallLocation() {
        DBPPlatform platform = DBWorkbench.getPlatform();
        if (platform instanceof StandInPlatform standIn) {
            return new Location(standIn.getInstallFolder());
        }
        return new Location(Path.of(System.getProperty("qm.install", System.getProperty("user.dir"))));
    }

    /** Outside the host no bundle is installed. */
    public static Bundle getBundle(String symbolicName) {
        return null;
    }

    /** Outside the host no bundle has fragments. */
    public static Bundle[] getFragments(Bundle bundle) {
        return null;
    }
}
