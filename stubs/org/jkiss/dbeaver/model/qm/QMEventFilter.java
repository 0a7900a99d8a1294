/* Stand-in for the host application's API (not the real host code): an in-memory filter of history events. */
package org.jkiss.dbeaver.model.qm;

@FunctionalInterface
public interface QMEventFilter {

    boolean accept(QMMetaEventEntity event);
}
