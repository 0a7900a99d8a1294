/* Stand-in for the host application's API (not the real host code): a store of preference values with defaults. */
package org.jkiss.dbeaver.model.preferences;

public interface DBPPreferenceStore {

    boolean contains(String name);

    /** The value, else the default, else an empty string. */
    String getString(String name);

    /** The value (else the default) read as a boolean; false when none. */
    boolean getBoolean(String name);

    /** The value (else the default) read as an int; 0 when none or not a number. */
    int getInt(String name);

    void setValue(String name, String value);

    void setValue(String name, boolean value);

    void setValue(String name, int value);

    void setDefault(String name, String value);

    void setDefault(String name, boolean value);
}
