/*
 * Imports legacy task run history from per-task meta.json files in the workspace metadata folder's
 * task-stats directory into QMDB task run storage. migrate collects every regular meta.json in a
 * direct subdirectory and skips files not modified after the previous import. On the first file
 * that needs importing, it loads task, type and project labels from each project's tasks.json.
 * readRuns parses and strictly validates each run, derives its status, end time and a stable ID,
 * and migrate passes the list to storage.importLegacyRuns. The boolean result reports whether the
 * import completed: false on cancellation or on any read, parse or storage error, so the caller
 * can retry, and true when there is nothing to import or every file succeeds.
 */
package com.renritor.ee.qm.db.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.Strictness;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.task.DBTTaskController;
import org.jkiss.dbeaver.model.task.DBTTaskRunRecord;
import org.jkiss.dbeaver.registry.task.TaskRegistry;
import org.jkiss.dbeaver.registry.task.TaskTypeDescriptor;
import org.jkiss.dbeaver.registry.task.TaskUtils;

final class QMDBTaskRunMigrator {

    private static final Log log = Log.getLog(QMDBTaskRunMigrator.class);
    /**
     * Strict parsing rejects non-standard JSON that lenient mode would accept. The date format
     * matches the twelve-digit, minute-resolution startTime strings so that Gson can convert them
     * to Date.
     */
    private static final Gson GSON = new GsonBuilder()
        .setStrictness(Strictness.STRICT)
        .setDateFormat("yyyyMMddHHmm")
        .create();
    private static final String META_FILE = "meta.json";
    private static final String TASK_TYPE = "task";
    private static final String TASK_LABEL = "label";

    private QMDBTaskRunMigrator() {
    }

    /**
     * previousImport may be null, in which case every meta.json is imported whatever its
     * modification time.
     */
    static boolean migrate(
        QMDBTaskRunStorage storage,
        Connection connection,
        long systemId,
        DBRProgressMonitor monitor,
        DBPWorkspace workspace,
        DBTTaskController taskController,
        Instant previousImport
    ) {
        if (monitor.isCanceled()) {
            return false;
        }
        Path root = workspace.getMetadataFolder().resolve("task-stats");
        try {
            // Links are followed for the metadata folder itself. A missing folder throws
            // NoSuchFileException, which reaches the outer catch and returns false.
            if (!Files.readAttributes(workspace.getMetadataFolder(), BasicFileAttributes.class).isDirectory()) {
                return false;
            }
            try {
                // With NOFOLLOW_LINKS, a symlinked task-stats is reported as a link rather than a
                // directory, so it returns false instead of being scanned.
                if (!Files.readAttributes(root, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory()) {
                    return false;
                }
            } catch (NoSuchFileException e) {
                // A missing task-stats directory means there is no legacy history, so this counts
                // as success unless the monitor was canceled.
                return !monitor.isCanceled();
            }
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> directories = Files.newDirectoryStream(root)) {
                for (Path directory : directories) {
                    if (monitor.isCanceled()) {
                        return false;
                    }
                    // Plain files and symlinks directly under task-stats are skipped without
                    // error.
                    if (!Files.readAttributes(directory, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory()) {
                        continue;
                    }
                    Path file = directory.resolve(META_FILE);
                    try {
                        if (Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile()) {
                            files.add(file);
                        }
                    } catch (NoSuchFileException ignored) {
                        // A task directory may have no recorded history.
                    }
                }
            }

            // Stays null until some file actually needs importing, so tasks.json is never read
            // when every meta.json is older than previousImport.
            Map<String, TaskLabels> tasks = null;
            for (Path file : files) {
                if (monitor.isCanceled()) {
                    return false;
                }
                try {
                    // The task ID is the name of the directory that holds meta.json.
                    String taskId = file.getParent().getFileName().toString();
                    Instant modifiedTime = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toInstant();
                    // Only strictly newer files are imported; a file whose time equals
                    // previousImport is skipped.
                    if (previousImport != null && !modifiedTime.isAfter(previousImport)) {
                        continue;
                    }
                    byte[] contents = Files.readAllBytes(file);
                    if (tasks == null) {
                        try {
                            tasks = readTaskLabels(workspace, taskController, monitor);
                        } catch (Exception e) {
                            log.warn("Unable to read legacy task configuration; deferring history import", e);
                            return false;
                        }
                    }
                    // A task ID missing from every tasks.json gets orphan labels: its ID as the
                    // name and empty type and project fields.
                    TaskLabels labels = tasks.getOrDefault(taskId, TaskLabels.orphan(taskId));
                    List<DBTTaskRunRecord> runs = readRuns(file, contents, taskId, labels);
                    // Files are imported one at a time, so runs from files handled before a later
                    // failure have already been passed to storage when false is returned.
                    storage.importLegacyRuns(monitor, connection, systemId, runs);
                } catch (CancellationException ignored) {
                    return false;
                } catch (Exception e) {
                    // A failure in one file stops the whole pass; the remaining files are left for
                    // the next attempt.
                    log.warn("Unable to migrate task history " + file + "; retaining metadata for retry", e);
                    return false;
                }
            }
            return !monitor.isCanceled();
        } catch (CancellationException ignored) {
            return false;
        } catch (Exception e) {
            log.warn("Unable to read legacy task history; retaining metadata for retry", e);
            return false;
        }
    }

    private static Map<String, TaskLabels> readTaskLabels(
        DBPWorkspace workspace,
        DBTTaskController taskController,
        DBRProgressMonitor monitor
    ) throws DBException, IOException {
        // Keyed by task ID across all projects, not per project.
        Map<String, TaskLabels> labels = new HashMap<>();
        for (DBPProject project : workspace.getProjects()) {
            if (monitor.isCanceled()) {
                throw new CancellationException();
            }
            String config = taskController.loadTaskConfigurationFile(project.getId(), "tasks.json");
            if (config == null) {
                continue;
            }
            JsonObject tasks = object(GSON.fromJson(config, JsonElement.class));
            for (Map.Entry<String, JsonElement> entry : tasks.entrySet()) {
                // Keys with this prefix are not task entries and are skipped.
                if (entry.getKey().startsWith("##tasksFolders")) {
                    continue;
                }
                JsonObject task = object(entry.getValue());
                String typeId = string(task, TASK_TYPE);
                String taskName = optionalString(task, TASK_LABEL);
                // When the type is not registered, its ID doubles as the display name.
                TaskTypeDescriptor type = TaskRegistry.getInstance().getTaskType(typeId);
                TaskLabels taskLabels = new TaskLabels(
                    taskName == null ? entry.getKey() : taskName,
                    typeId,
                    type == null ? typeId : type.getName(),
                    project.getId(),
                    project.getName()
                );
                // A task ID found in two projects is ambiguous, so it gets orphan labels. Any
                // further occurrence merges with the orphan and stays orphan.
                labels.merge(entry.getKey(), taskLabels, (first, second) -> TaskLabels.orphan(entry.getKey()));
            }
        }
        return labels;
    }

    private static List<DBTTaskRunRecord> readRuns(Path file, byte[] contents, String taskId, TaskLabels labels) throws IOException {
        // A decoder from newDecoder reports malformed UTF-8 as CharacterCodingException, an
        // IOException, instead of substituting replacement characters.
        String json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(contents)).toString();
        JsonObject envelope = object(GSON.fromJson(json, JsonElement.class));
        JsonElement elements = envelope.get("runs");
        if (elements == null || !elements.isJsonArray()) {
            throw new IOException("Task statistics must contain a runs array");
        }
        List<DBTTaskRunRecord> runs = new ArrayList<>();
        // Duplicates are only logged. Both runs are still built, and both receive the same
        // generated ID.
        HashSet<String> runIds = new HashSet<>();
        for (JsonElement element : elements.getAsJsonArray()) {
            JsonObject run = object(element);
            String legacyId = string(run, "id");
            if (!runIds.add(legacyId)) {
                log.warn("Duplicate legacy task run ID in " + file);
            }
            // The legacy ID is later turned into a log file name resolved beside meta.json. Empty
            // or overlong IDs, parent references, path separators, colons and control characters
            // therefore abort the whole file.
            if (legacyId.isBlank() || legacyId.length() > 255 || legacyId.contains("..")
                || legacyId.indexOf('/') >= 0 || legacyId.indexOf('\\') >= 0 || legacyId.indexOf(':') >= 0
                || legacyId.chars().anyMatch(Character::isISOControl)) {
                throw new IOException("Invalid legacy task run ID");
            }
            String timestamp = string(run, "startTime");
            // A fresh non-lenient formatter rejects out-of-range fields such as month 13. The
            // position check rejects trailing characters, so a thirteen-character value fails even
            // when its first twelve characters parse.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            if (format.parse(timestamp, position) == null || position.getIndex() != timestamp.length()) {
                throw new IOException("Invalid legacy task run timestamp");
            }
            // The string is validated above and then converted again through Gson's adapter, which
            // uses the same pattern, to obtain epoch milliseconds.
            long start = GSON.fromJson(run.get("startTime"), Date.class).getTime();
            JsonElement durationValue = run.get("duration");
            if (durationValue == null || !durationValue.isJsonPrimitive() || !durationValue.getAsJsonPrimitive().isNumber()) {
                throw new IOException("Missing or invalid legacy task run duration");
            }
            // longValueExact throws ArithmeticException for fractions such as 1.5 or for values
            // outside the long range; migrate's generic catch handles it like any other parse
            // error.
            long duration = durationValue.getAsBigDecimal().longValueExact();
            // A duration of -1 marks a run still in progress; any lower value is rejected.
            if (duration < -1) {
                throw new IOException("Invalid legacy task run duration");
            }
            // A running run gets finish 0. Otherwise, for example, start 1000 and duration 250
            // give finish 1250, and overflow throws ArithmeticException.
            long finish = duration < 0 ? 0 : Math.addExact(start, duration);
            String error = optionalString(run, "errorMessage");
            // A negative duration wins even when an error message is present. Next comes the exact
            // message Canceled, then any other message as FAILED, and otherwise SUCCESS.
            DBTTaskRunRecord.Status status = duration < 0 ? DBTTaskRunRecord.Status.RUNNING
                : "Canceled".equals(error) ? DBTTaskRunRecord.Status.CANCELED
                : error != null ? DBTTaskRunRecord.Status.FAILED
                : DBTTaskRunRecord.Status.SUCCESS;
            String summary = switch (status) {
                case SUCCESS, CANCELED -> optionalString(run, "extraMessage");
                case FAILED -> error;
                case RUNNING -> null;
            };
            // A name-based UUID from the task ID and the legacy ID, separated by NUL characters.
            // Re-importing the same file yields the same IDs, while the same legacy ID under two
            // tasks yields different ones.
            String id = UUID.nameUUIDFromBytes(("dbeaver.task-history\0" + taskId + "\0" + legacyId)
                    .getBytes(StandardCharsets.UTF_8)).toString();
            // The log flag is true only when a regular file, not a symlink, with the name
            // TaskUtils builds from the legacy ID exists beside meta.json.
            runs.add(new DBTTaskRunRecord(
                id,
                taskId,
                labels.taskName(),
                labels.typeId(),
                labels.typeName(),
                labels.projectId(),
                labels.projectName(),
                start,
                finish,
                status,
                Files.isRegularFile(file.resolveSibling(TaskUtils.buildRunLogFileName(legacyId)), LinkOption.NOFOLLOW_LINKS),
                legacyId,
                summary
            ));
        }
        return runs;
    }

    private static JsonObject object(JsonElement element) throws IOException {
        if (element == null || !element.isJsonObject()) {
            throw new IOException("Expected a JSON object");
        }
        return element.getAsJsonObject();
    }

    /**
     * An absent key or a JSON null gives null; any other value must be a JSON string.
     */
    private static String optionalString(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : string(object, key);
    }

    private static String string(JsonObject object, String key) throws IOException {
        JsonElement value = object.get(key);
        // Numbers and booleans are rejected even though getAsString could convert them.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw new IOException("Missing or invalid task history field: " + key);
        }
        return value.getAsString();
    }

    /**
     * Display labels copied onto every run imported for one task.
     */
    private record TaskLabels(
        String taskName,
        String typeId,
        String typeName,
        String projectId,
        String projectName
    ) {
        private static TaskLabels orphan(String taskId) {
            return new TaskLabels(taskId, "", "", "", "");
        }
    }
}
