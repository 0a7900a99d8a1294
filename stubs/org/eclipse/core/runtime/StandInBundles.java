/* Stand-in for the host application's API (not the real host code): minimal OSGi bundles and contexts so a stand-in host can start an activator. */
package org.eclipse.core.runtime;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/** Proxies answering only identity, toString and the members below; any other call is unsupported. */
public final class StandInBundles {

    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Object UNSUPPORTED = new Object();

    private StandInBundles() {
    }

    /** An active bundle with this symbolic name and a new id. */
    public static Bundle bundle(String symbolicName) {
        long id = NEXT_ID.getAndIncrement();
        return proxy(Bundle.class, symbolicName + " [" + id + "]", method -> switch (method) {
            case "getSymbolicName" -> symbolicName;
            case "getBundleId" -> id;
            case "getState" -> Bundle.ACTIVE;
            default -> UNSUPPORTED;
        });
    }

    /** A context whose getBundle() is the given bundle. */
    public static BundleContext context(Bundle bundle) {
        return proxy(BundleContext.class, "BundleContext of " + bundle, method ->
            "getBundle".equals(method) ? bundle : UNSUPPORTED);
    }

    private static <T> T proxy(Class<T> type, String text, Function<String, Object> answers) {
        Object proxy = Proxy.newProxyInstance(StandInBundles.class.getClassLoader(), new Class<?>[] {type},
            (self, method, args) -> {
                switch (method.getName()) {
                    case "toString":
                        if (method.getParameterCount() == 0) {
                            return text;
                        }
                        break;
                    case "hashCode":
                        if (method.getParameterCount() == 0) {
                            return System.identityHashCode(self);
                        }
                        break;
                    case "equals":
                        if (method.getParameterCount() == 1) {
                            return self == args[0];
                        }
                        break;
                    default:
                        if (method.getParameterCount() == 0) {
                            Object result = answers.apply(method.getName());
                            if (result != UNSUPPORTED) {
                                return result;
                            }
                        }
                }
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                    + " is not available outside the host");
            });
        return type.cast(proxy);
    }
}
