/* Stand-in for the host application's API (not the real host code): a preference store kept in memory. */
package org.jkiss.dbeaver.model.impl.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * Keeps preference values and defaults in two maps, which subclasses may pass in to share. A read
 * tries the value, then the default, then gives an empty string, and an int that does not parse
 * reads as 0. Setting null removes the entry.
 */
public class InMemoryPreferenceStore implements DBPPreferenceStore {

    private final Map<String, String> values;
    private final Map<String, String> defaults;

    public InMemoryPreferenceStore() {
        this(new ConcurrentHashMap<>(), new ConcurrentHashMap<>());
    }

    protected InMemoryPreferenceStore(Map<String, String> values, Map<String, String> defaults) {
        this.values = values;
        this.defaults = defaults;
    }

    @Override
    public boolean contains(String name) {
        return values.containsKey(name) || defaults.containsKey(name);
    }

    @Override
    public String getString(String name) {
        String value = values.get(name);
        if (value == null) {
            value = defaults.get(name);
        }
        return value == null ? "" : value;
    }

    @Override
    public boolean getBoolean(String name) {
        return Boolean.parseBoolean(getString(name).trim());
    }

    @Override
    public int getInt(String name) {
        try {
            return Integer.parseInt(getString(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setValue(String name, String value) {
        put(values, name, value);
    }

    @Override
    public void setValue(String name, boolean value) {
        put(values, name, String.valueOf(value));
    }

    @Override
    public void setValue(String name, int value) {
        put(values, name, String.valueOf(value));
    }

    @Override
    public void setDefault(String name, String value) {
        put(defaults, name, value);
    }

    @Override
    public void setDefault(String name, boolean value) {
        put(defaults, name, String.valueOf(value));
    }

    /** A null value removes the entry. */
    private static void put(Map<String, String> map, String name, String value) {
        if (value == null) {
            map.remove(name);
        } else {
            map.put(name, value);
        }
    }
}
