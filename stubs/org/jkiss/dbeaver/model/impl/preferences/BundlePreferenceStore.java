/* Stand-in for the host application's API (not the real host code): the preference store of a bundle, shared by symbolic name. */
package org.jkiss.dbeaver.model.impl.preferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;

/** Every instance built for bundles of the same symbolic name reads and writes the same values. */
public class BundlePreferenceStore extends InMemoryPreferenceStore {

    private record Shared(Map<String, String> values, Map<String, String> defaults) {
    }

    private static final Map<String, Shared> STORES = new ConcurrentHashMap<>();

    public BundlePreferenceStore(Bundle bundle) {
        this(STORES.computeIfAbsent(String.valueOf(bundle.getSymbolicName()),
            name -> new Shared(new ConcurrentHashMap<>(), new ConcurrentHashMap<>())));
    }

    private BundlePreferenceStore(Shared shared) {
        super(shared.values(), shared.defaults());
    }
}
