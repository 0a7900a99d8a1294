/* Stand-in for the host application's API (not the real host code): a platform over a workspace folder, with in-memory preferences. */
package org.jkiss.dbeaver.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.impl.preferences.InMemoryPreferenceStore;
import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;
import org.jkiss.dbeaver.model.task.DBTTaskController;

/**
 * Ties a workspace folder, an application, in-memory preferences and a task controller into one
 * platform. The workspace and install paths are made absolute and normalized once in the
 * constructor, so later changes to the working folder or to qm.install do not move them. Projects
 * are listed from the folder on each call and are not cached.
 */
public class StandInPlatform implements DBPPlatform {

    private static final String METADATA_FOLDER = ".metadata";

    private final Path installFolder;
    private final DBPApplication application;
    private final Workspace workspace;
    private final DBPPreferenceStore preferenceStore = new InMemoryPreferenceStore();
    private final TaskController taskController = new TaskController();

    /** The install folder comes from -Dqm.install (default: the working folder). */
    public StandInPlatform(Path workspaceFolder, DBPApplication application) {
        this.workspace = new Workspace(workspaceFolder.toAbsolutePath().normalize());
        this.installFolder = Path.of(System.getProperty("qm.install", System.getProperty("user.dir")))
            .toAbsolutePath().normalize();
        this.application = application;
    }

    /** Workspace from -Dqm.workspace (default: ~/.qm-workspace), a default StandInApplication. */
    public static StandInPlatform createDefault() {
        String workspace = System.getProperty("qm.workspace");
        Path workspaceFolder = workspace != null
            ? Path.of(workspace)
            : Path.of(System.getProperty("user.home"), ".qm-workspace");
        return new StandInPlatform(workspaceFolder, new StandInApplication());
    }

    public Path getInstallFolder() {
        return installFolder;
    }

    @Override
    public DBPApplication getApplication() {
        return application;
    }

    @Override
    public DBPWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public DBPPreferenceStore getPreferenceStore() {
        return preferenceStore;
    }

    @Override
    public boolean isShuttingDown() {
        // Fixed at false: nothing in this class ever reports a shutdown.
        return false;
    }

    @Override
    public DBTTaskController getTaskController() {
        return taskController;
    }

    private record Project(String name) implements DBPProject {

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private record Workspace(Path folder) implements DBPWorkspace {

        @Override
        public Path getAbsolutePath() {
            return folder;
        }

        @Override
        public Path getMetadataFolder() {
            return folder.resolve(METADATA_FOLDER);
        }

        /** One project per sub-folder of the workspace folder other than .metadata, by name. */
        @Override
        public List<Project> getProjects() {
            // A workspace folder that does not exist yet gives an empty project list instead of an
            // error.
            if (!Files.isDirectory(folder)) {
                return List.of();
            }
            try (Stream<Path> children = Files.list(folder)) {
                return children
                    .filter(Files::isDirectory)
                    .map(child -> child.getFileName().toString())
                    .filter(name -> !METADATA_FOLDER.equals(name))
                    .sorted()
                    .map(Project::new)
                    .toList();
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot list the projects of " + folder, e);
            }
        }
    }

    private class TaskController implements DBTTaskController {
        /** The text of {workspace}/{projectId}/.dbeaver/{fileName}, or null when it does not exist. */
        @Override
        public String loadTaskConfigurationFile(String projectId, String fileName) throws DBException {
            Path file = workspace.folder().resolve(projectId).resolve(".dbeaver").resolve(fileName);
            try {
                return Files.readString(file, StandardCharsets.UTF_8);
            } catch (NoSuchFileException e) {
                return null;
            } catch (IOException e) {
                throw new DBException("Cannot read task configuration " + file, e);
            }
        }
    }
}
