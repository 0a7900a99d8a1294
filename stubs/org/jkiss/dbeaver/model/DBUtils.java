/* Stand-in for the host application's API (not the real host code): model helpers (adapter lookup). */
package org.jkiss.dbeaver.model;

import org.eclipse.core.runtime.IAdaptable;

public final class DBUtils {

    private DBUtils() {
    }

    /** The object itself when it is of the type, else what it adapts to when it is adaptable, else null. */
    public static <T> T getAdapter(Class<T> adapterType, Object object) {
        if (adapterType.isInstance(object)) {
            return adapterType.cast(object);
        }
        if (object instanceof IAdaptable adaptable) {
            return adaptable.getAdapter(adapterType);
        }
        return null;
    }
}
