/* Stand-in for the host application's API (not the real host code): the shared Gson instance. */
package org.jkiss.dbeaver.model.data.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class JSONUtils {
    /**
     * Compact output (values are stored in database columns), nulls left out.
     */
    public static final Gson GSON = new GsonBuilder().create();

    private JSONUtils() {
    }
}
