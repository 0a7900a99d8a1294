/* Stand-in for the host application's API (not the real host code): a query-manager part that releases resources. */
package org.jkiss.dbeaver.model.qm;

public interface QMDisposable {

    void dispose();
}
