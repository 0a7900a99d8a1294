/*
 * Plug-in activator that publishes the running instance through a static field while the bundle is
 * started, and builds a bundle-backed preference store on start.
 */
package com.renritor.ee.qm.internal;

import org.eclipse.core.runtime.Plugin;
import org.jkiss.dbeaver.model.impl.preferences.BundlePreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * Query manager plug-in activator.
 */
public class QMActivator extends Plugin {

    private static QMActivator instance;

    private DBPPreferenceStore preferences;

    public static QMActivator getDefault() {
        return instance;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Assigned only after super.start succeeds, so getDefault returns null until then.
        instance = this;
        preferences = new BundlePreferenceStore(getBundle());
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getDefault is already null while stopping; the preference
        // store stays on the instance.
        instance = null;
        super.stop(context);
    }

    public DBPPreferenceStore getPreferences() {
        return preferences;
    }
}
