/* Stand-in for the host application's API (not the real host code): builds the command of a named child process. */
package org.jkiss.utils.process;

import java.util.ArrayList;
import java.util.List;

public final class ProcessNameUtils {

    private ProcessNameUtils() {
    }

    /**
     * The command to start. Outside the host no process renaming is available, so the command is
     * returned unchanged (as a copy) and the name is not applied.
     */
    public static List<String> buildNamedCommand(String processName, List<String> command) {
        return new ArrayList<>(command);
    }
}
