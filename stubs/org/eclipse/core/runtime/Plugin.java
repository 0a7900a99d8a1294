/* Stand-in for the host application's API (not the real host code): the base of a plug-in activator, which keeps its bundle. */
package org.eclipse.core.runtime;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class Plugin implements BundleActivator {

    private Bundle bundle;

    @Override
    public void start(BundleContext context) throws Exception {
        bundle = context.getBundle();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }

    public final Bundle getBundle() {
        return bundle;
    }
}
