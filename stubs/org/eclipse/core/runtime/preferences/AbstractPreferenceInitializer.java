/* Stand-in for the host application's API (not the real host code): a plug-in's initializer of default preferences. */
package org.eclipse.core.runtime.preferences;

public abstract class AbstractPreferenceInitializer {

    public abstract void initializeDefaultPreferences();
}
