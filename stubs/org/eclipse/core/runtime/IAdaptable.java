/* Stand-in for the host application's API (not the real host code): an object that can be asked for an adapter of a type. */
package org.eclipse.core.runtime;

public interface IAdaptable {

    <T> T getAdapter(Class<T> adapter);
}
