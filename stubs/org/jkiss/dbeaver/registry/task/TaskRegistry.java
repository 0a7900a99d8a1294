/* Stand-in for the host application's API (not the real host code): the registry of known task types. */
package org.jkiss.dbeaver.registry.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TaskRegistry {
    private static final TaskRegistry INSTANCE = new TaskRegistry();

    private final Map<String, TaskTypeDescriptor> taskTypes = new ConcurrentHashMap<>();

    private TaskRegistry() {
    }

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Registers (or replaces) the task type with this id; a host or a test gives the labels this way.
     */
    public TaskTypeDescriptor registerTaskType(String id, String name) {
        TaskTypeDescriptor type = new TaskTypeDescriptor(name);
        taskTypes.put(id, type);
        return type;
    }

    /**
     * Null for an unknown (or null) id.
     */
    public TaskTypeDescriptor getTaskType(String id) {
        return id == null ? null : taskTypes.get(id);
    }
}
