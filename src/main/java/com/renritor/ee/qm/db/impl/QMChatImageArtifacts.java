/*
 * Stores images attached to AI chat messages as files under a root directory, one subdirectory per
 * conversation and one per saved batch, and describes each batch as a JSON string that callers
 * keep. save writes the files and returns the JSON; load and findBatchDirectory parse it back to
 * locate them; deleteConversation removes a conversation's directory, and findDeletedConversations
 * reads the database IDs that cleanup jobs pass to it. File names come from an image's position
 * and media subtype, so the JSON list and the files must stay in the same order.
 */
package com.renritor.ee.qm.db.impl;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.ai.AIImageAttachment;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.utils.IOUtils;

final class QMChatImageArtifacts {
    private static final Log log = Log.getLog(QMChatImageArtifacts.class);

    // Reading one byte past this limit lets oversized files be detected
    private static final int MAX_IMAGE_ATTACHMENT_SIZE = 20 * 1024 * 1024;

    private final Path root;

    QMChatImageArtifacts(Path root) {
        this.root = root;
    }

    /**
     * Each call creates a fresh random-UUID batch directory and adds it to output before writing
     * any image, so a caller can find partial output if a write throws. Images are named by
     * position: a PNG then a JPEG become 0.png and 1.jpeg.
     */
    String save(String conversationId, List<AIImageAttachment> images, List<Path> output) throws IOException {
        var batchId = UUID.randomUUID();
        var directory = conversationDirectory(conversationId).resolve(batchId.toString());
        // The parent is created if needed, but createDirectory fails if the batch directory
        // already exists, so two batches never share files.
        Files.createDirectories(directory.getParent());
        Files.createDirectory(directory);
        output.add(directory);

        var files = new ArrayList<ImageInfo>(images.size());
        for (var image : images) {
            Files.write(directory.resolve(getFileName(files.size(), image.mediaType())), image.getBytes());
            files.add(new ImageInfo(image.name(), image.mediaType()));
        }
        return JSONUtils.GSON.toJson(new ImageBatch(batchId, files));
    }

    /**
     * Unreadable or mismatched images are logged and skipped; for example, a two-image batch with
     * one missing file returns one image with complete=false. Bad metadata returns no images and
     * complete=false.
     */
    LoadedImages load(String conversationId, String value) {
        try {
            var batch = JSONUtils.GSON.fromJson(value, ImageBatch.class);
            if (batch == null) {
                return new LoadedImages(List.of(), false);
            }
            var directory = conversationDirectory(conversationId).resolve(batch.id().toString());
            var images = new ArrayList<AIImageAttachment>(batch.files().size());
            for (int index = 0; index < batch.files().size(); index++) {
                var file = batch.files().get(index);
                try {
                    var path = directory.resolve(getFileName(index, file.mediaType()));
                    byte[] bytes;
                    // Symbolic links are not followed, and reading stops one byte past the size
                    // limit, so memory stays bounded whatever the file size.
                    try (var input = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)) {
                        bytes = input.readNBytes(MAX_IMAGE_ATTACHMENT_SIZE + 1);
                    }
                    var image = AIImageAttachment.fromBytes(file.name(), bytes);
                    // A detected format that differs from the recorded media type counts as a read
                    // failure for this one image.
                    if (!image.mediaType().equals(file.mediaType())) {
                        throw new IOException("Unexpected AI chat image format");
                    }
                    images.add(image);
                } catch (IOException | IllegalArgumentException e) {
                    log.warn("Cannot read AI chat image artifact " + batch.id() + "/" + index, e);
                }
            }
            return new LoadedImages(List.copyOf(images), images.size() == batch.files().size());
        } catch (IllegalArgumentException | JsonParseException e) {
            log.warn("Cannot read AI chat image metadata", e);
            return new LoadedImages(List.of(), false);
        }
    }

    Path findBatchDirectory(String conversationId, String value) {
        try {
            var batch = value == null ? null : JSONUtils.GSON.fromJson(value, ImageBatch.class);
            return batch == null ? null : conversationDirectory(conversationId).resolve(batch.id().toString());
        } catch (IllegalArgumentException | JsonParseException e) {
            log.warn("Cannot read AI chat image metadata", e);
            return null;
        }
    }

    /**
     * Lists every regular file at any depth under root, or nothing when root is not a directory;
     * IO errors raised lazily during the walk are unwrapped back to IOException.
     */
    List<Path> findFiles() throws IOException {
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (var files = Files.walk(root)) {
            return files.filter(Files::isRegularFile).toList();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    static List<String> findDeletedConversations(Connection connection) throws SQLException {
        var deleted = new ArrayList<String>();
        try (var statement = connection.prepareStatement("SELECT CONVERSATION_ID FROM {table_prefix}QM_AI_CONVERSATION WHERE IS_DELETED = ?")) {
            statement.setString(1, QMEmbeddedService.BOOL_YES);
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    deleted.add(result.getString(1));
                }
            }
        }
        return deleted;
    }

    void deleteConversation(String conversationId) {
        try {
            delete(conversationDirectory(conversationId));
        } catch (IllegalArgumentException e) {
            log.warn("Invalid AI chat conversation ID", e);
        }
    }

    /**
     * A missing directory is ignored and other IO failures are only logged, so callers can go on
     * with the next conversation.
     */
    static void delete(Path path) {
        try {
            IOUtils.deleteDirectory(path);
        } catch (NoSuchFileException ignored) {
        } catch (IOException e) {
            log.warn("Cannot delete AI chat image artifacts at " + path, e);
        }
    }

    /**
     * Uses the text after the first slash, so image/png gives png; ImageInfo's pattern guarantees
     * the slash.
     */
    private static String getFileName(int index, String mediaType) {
        return index + "." + mediaType.substring(mediaType.indexOf('/') + 1);
    }

    /**
     * Parsing the ID as a UUID and printing it again makes the path segment canonical UUID text,
     * so the ID cannot name a parent or nested directory; non-UUID IDs throw
     * IllegalArgumentException.
     */
    private Path conversationDirectory(String conversationId) {
        return root.resolve(UUID.fromString(conversationId).toString());
    }

    private record ImageBatch(UUID id, List<ImageInfo> files) {
        private ImageBatch {
            if (id == null || files == null || files.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("Invalid AI chat artifact metadata");
            }
        }
    }

    private record ImageInfo(String name, String mediaType) {
        private ImageInfo {
            // The media type must be image/ followed only by lowercase letters: image/png passes,
            // image/svg+xml fails, which keeps file extensions to plain letters.
            if (name == null || mediaType == null || !mediaType.matches("image/[a-z]+")) {
                throw new IllegalArgumentException("Invalid AI chat image metadata");
            }
        }
    }

    record LoadedImages(List<AIImageAttachment> images, boolean complete) {
    }
}
