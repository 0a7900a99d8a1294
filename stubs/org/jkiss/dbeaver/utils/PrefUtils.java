/* Stand-in for the host application's API (not the real host code): preference helpers. */
package org.jkiss.dbeaver.utils;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public final class PrefUtils {

    private PrefUtils() {
    }

    /** Sets the default of the key with the setter that matches the value's type. */
    public static void setDefaultPreferenceValue(DBPPreferenceStore store, String key, Object value) {
        switch (value) {
            case Boolean b -> store.setDefault(key, b);
            case null -> store.setDefault(key, (String) null);
            default -> store.setDefault(key, value.toString());
        }
    }
}
