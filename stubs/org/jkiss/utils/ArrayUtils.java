/* Stand-in for the host application's API (not the real host code): array helpers. */
package org.jkiss.utils;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
