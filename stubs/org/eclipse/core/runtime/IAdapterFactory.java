/* Stand-in for the host application's API (not the real host code): supplies adapters of listed types for objects. */
package org.eclipse.core.runtime;

public interface IAdapterFactory {

    <T> T getAdapter(Object adaptableObject, Class<T> adapterType);

    Class<?>[] getAdapterList();
}
