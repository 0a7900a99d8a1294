/* Stand-in for the host application's API (not the real host code): a hash map keyed by long ids. */
package org.jkiss.utils;

import java.util.HashMap;

public class LongKeyMap<V> extends HashMap<Long, V> {
}
