/* Stand-in for the host application's API (not the real host code): a registered task type and its display name. */
package org.jkiss.dbeaver.registry.task;

public final class TaskTypeDescriptor {
    private final String name;

    TaskTypeDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
